// Stand-in for the usage tracker: the analytics service it reports to is not here, so the app start is only logged.
package dvr.kit.device.stats;

import android.util.Log;

public class Tracker {

    public static void track() {
        Log.i("Tracker", "app entered");
    }
}
