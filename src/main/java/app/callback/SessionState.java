package app.callback;

import app.device.connect.DeviceConnector;

/**
 * What the app assumes about the camera within one link: its mode and the channel shown.
 */
public class SessionState {

    /** A new link: the camera's mode is unknown again and channel stepping starts over. */
    public static void clear() {
        DeviceConnector.connectionMode = -1;
        DeviceConnector.channelIndex = 0;
    }
}
