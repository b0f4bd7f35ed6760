package common.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One-shot toasts from any thread: shown on the main thread with the application's context.
 */
public class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(final String text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppHolder.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
