package app.config;

import common.camera.CameraInfo;

/**
 * The cameras of this family: the front one on channel "0", the second on channel "1".
 */
public class CameraProvider {
    private static final CameraInfo PRIMARY = new CameraInfo("0");
    private static final CameraInfo SECONDARY = new CameraInfo("1");

    public static CameraInfo primary() {
        return PRIMARY;
    }

    public static CameraInfo secondary() {
        return SECONDARY;
    }
}
