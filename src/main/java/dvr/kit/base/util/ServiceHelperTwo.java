package dvr.kit.base.util;

import android.content.Context;

import core.media.kit.transcode.VideoTranscoder;

/**
 * Stops the video transcoder, which writes its output into the app's cache folder.
 */
public class ServiceHelperTwo {

    private static final ServiceHelperTwo INSTANCE = new ServiceHelperTwo();

    public static ServiceHelperTwo getInstance() {
        return INSTANCE;
    }

    public void stopService(Context context) {
        VideoTranscoder.cancel();
    }
}
