package dvr.kit.device.core.common;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity whose content is set together with the colour of
 * the status bar above it.
 */
public class BaseActivity extends AppCompatActivity {

    public void setContentViewWithColor(int layoutId, int color) {
        setContentView(layoutId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }
}
