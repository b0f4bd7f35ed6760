package app.kit.dvr.sdk.net.api.command;

import android.util.Log;

import app.device.connect.DeviceConnector;

/**
 * Hands the camera's polled events on: the event is its recording state (1 recording, 0 not),
 * which DeviceConnector.hasChannels() tells the screens.
 */
public class EventDispatcher {

    public static void dispatch(int event) {
        Log.d("DeviceKit", "camera event: " + event);
        DeviceConnector.setChannelCount(event);
    }
}
