package dvr.kit.base.util;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The app's cache folder: its size and clearing it.
 */
public class CacheUtils {

    public static String getCacheSize(Context context) {
        return StorageUtils.formatSize(FileUtils.sizeOfDirectory(context.getCacheDir()));
    }

    /** Deletes everything inside the cache folder; the folder itself stays. */
    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteQuietly(file);
        }
    }
}
