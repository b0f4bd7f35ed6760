package lib.dvr.common.util;

import android.os.SystemClock;

/**
 * Tells a tap that follows the previous one too closely, so a double tap acts once.
 */
public class ClickUtils {

    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickTime;

    /**
     * True when less than half a second passed since the last tap that was let through.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
