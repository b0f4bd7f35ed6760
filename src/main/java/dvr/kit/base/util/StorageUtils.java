package dvr.kit.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import com.quarero.dcdz.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.dorvera.StoragePaths;
import common.util.AppHolder;

/**
 * Storage figures of the phone and the DVR files, and the "storage notify" setting: the free
 * space under which the home screen warns.
 */
public class StorageUtils {

    private static final String PREFS = "storage_notify";
    private static final String KEY_INDEX = "notify_index";
    private static final int DEFAULT_INDEX = 1;
    private static final long MB = 1024L * 1024;

    /** Free-space threshold of each option of notifyOptions; 0 = never warn. */
    private static final long[] NOTIFY_THRESHOLDS = {0, 500 * MB, 1024 * MB, 2048 * MB, 5120 * MB};

    public static List<String> notifyOptions = Arrays.asList(
            AppHolder.getContext().getResources().getStringArray(R.array.appsettings_storage_notify_options));

    /** "123KB", "1.50MB", "2.00GB". */
    public static String formatSize(long size) {
        if (size < MB) {
            return size / 1024 + "KB";
        }
        if (size < 1024 * MB) {
            return String.format(Locale.US, "%.2fMB", size / (double) MB);
        }
        return String.format(Locale.US, "%.2fGB", size / (double) (1024 * MB));
    }

    private static StatFs phoneStorage() {
        return new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static String getFreeSize() {
        return formatSize(phoneStorage().getFreeBytes());
    }

    public static String getTotalSize() {
        return formatSize(phoneStorage().getTotalBytes());
    }

    /** Size of the files the app keeps under StoragePaths.baseDir. */
    public static String getDrSize() {
        File dir = new File(StoragePaths.baseDir);
        return formatSize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0);
    }

    private static SharedPreferences prefs() {
        return AppHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getNotifyIndex() {
        return prefs().getInt(KEY_INDEX, DEFAULT_INDEX);
    }

    public static void setNotifyIndex(int index) {
        prefs().edit().putInt(KEY_INDEX, index).apply();
    }

    public static String getNotifyText() {
        return notifyOptions.get(getNotifyIndex());
    }

    /** 0 (total only) while the reminder is off; 1 (free/total) while it watches the free space. */
    public static int getDisplayMode() {
        return NOTIFY_THRESHOLDS[getNotifyIndex()] == 0 ? 0 : 1;
    }

    /** True when the reminder is on and the phone's free space is under its threshold. */
    public static boolean hasLowStorage() {
        long threshold = NOTIFY_THRESHOLDS[getNotifyIndex()];
        return threshold > 0 && phoneStorage().getFreeBytes() < threshold;
    }
}
