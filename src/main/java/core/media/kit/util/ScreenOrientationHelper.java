/*
 * create lets the screen follow the sensor only when the user's auto-rotate setting is on. After
 * that the screen asks isLandscape for the current orientation and applies the matching window
 * style.
 */
package core.media.kit.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import common.util.AppHolder;

/**
 * Lets a player screen turn with the phone: full screen in landscape, bars shown in portrait.
 */
public class ScreenOrientationHelper {

    private final Activity activity;

    private ScreenOrientationHelper(Activity activity) {
        this.activity = activity;
    }

    /** True when the user lets the screen rotate with the phone. */
    public static boolean isSupported() {
        // A missing setting defaults to 0 and counts as off; only the value 1 counts as on.
        return Settings.System.getInt(AppHolder.getContext().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static ScreenOrientationHelper create(Activity activity) {
        if (isSupported()) {
            // With auto-rotate off, the requested orientation is left as it was.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        return new ScreenOrientationHelper(activity);
    }

    public boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void applyPortrait() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears the hide flags applyLandscape set and
        // brings the status and navigation bars back.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void applyLandscape() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sticky immersive mode lets an edge swipe show the bars briefly, and they hide again
        // without leaving full screen.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
