package dvr.kit.base.event.report;

import android.util.Log;

/**
 * Stand-in for the event report sender: the analytics service that receives the app's event
 * reports is not available here, so each event is only written to the log.
 */
public class TachographSender {

    public static void send(String event) {
        Log.i("TachographSender", "event: " + event);
    }
}
