package dvr.kit.device.stats;

import android.util.Log;

/**
 * Stand-in for the usage tracker: the analytics service it reports to is not available here, so
 * the app start it records is only written to the log.
 */
public class Tracker {

    public static void track() {
        Log.i("Tracker", "app entered");
    }
}
