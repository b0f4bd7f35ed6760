package common.camera;

/**
 * One camera (channel) of the device.
 */
public class CameraInfo {
    public final String channelId;

    public CameraInfo(String channelId) {
        this.channelId = channelId;
    }
}
