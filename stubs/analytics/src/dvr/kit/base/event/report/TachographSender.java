// Stand-in for the event report sender: the analytics service it reports to is not here, so each event is only logged.
package dvr.kit.base.event.report;

import android.util.Log;

public class TachographSender {

    public static void send(String event) {
        Log.i("TachographSender", "event: " + event);
    }
}
