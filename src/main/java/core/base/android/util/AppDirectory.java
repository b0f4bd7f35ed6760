package core.base.android.util;

import common.util.AppHolder;

/**
 * The app's own working folder (its cache folder; the share copies live under it).
 */
public class AppDirectory {

    public static String getBasePath() {
        return AppHolder.getContext().getCacheDir().getAbsolutePath();
    }
}
