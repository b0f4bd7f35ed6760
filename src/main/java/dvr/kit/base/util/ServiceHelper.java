package dvr.kit.base.util;

import android.content.Context;

import core.media.app.module.medialist.data.MediaDataAccess;

/**
 * Stops the media task (download or delete of camera files), which writes into the app's folders.
 */
public class ServiceHelper {

    private static final ServiceHelper INSTANCE = new ServiceHelper();

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    public void stopService(Context context) {
        MediaDataAccess.getInstance().cancelRunning();
    }
}
