package core.media.kit.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the screen on while a player screen is active.
 */
public class CameraScreenHelper {

    private final Activity activity;
    private boolean active;

    private CameraScreenHelper(Activity activity) {
        this.activity = activity;
    }

    public static CameraScreenHelper create(Activity activity) {
        return new CameraScreenHelper(activity);
    }

    public void setActive(boolean active) {
        this.active = active;
        keepScreenOn(active);
    }

    /** Lets the screen sleep while the screen is away; setActive(true) takes it up again. */
    public void pause() {
        keepScreenOn(false);
    }

    private void keepScreenOn(boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
