package core.media.kit.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.dorvera.StoragePaths;
import core.base.android.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Where media files live on the phone: downloads under the root folder (one folder per kind), saved
 * videos and snapshots in the gallery under DCIM.
 */
public class MediaFileUtils {

    /** The phone folder for files of one kind under root. */
    public static String getLocalFolder(String root, boolean photo, boolean locked) {
        return root + (photo ? "Photo/" : locked ? "Event/" : "Video/");
    }

    /** The phone path of the downloaded copy of a camera file. */
    public static String buildLocalPath(String root, MediaItem item) {
        return getLocalFolder(root, item.photo, item.locked) + item.name;
    }

    /** False for the track files kept beside videos and for unfinished downloads. */
    public static boolean isMediaFile(String name) {
        String ext = FilenameUtils.getExtension(name);
        return !name.startsWith(".") && !ext.equalsIgnoreCase("NMEA") && !ext.equalsIgnoreCase("part");
    }

    /** Copies a video to DCIM/<folder>/Videos/name and tells the media scanner. */
    public static boolean saveToGallery(Application app, String file, String name) {
        File dest = new File(galleryDir("Videos/"), name);
        try {
            FileUtils.copyFile(new File(file), dest);
        } catch (IOException e) {
            AppLogger.error("saveToGallery: " + e);
            return false;
        }
        MediaScannerConnection.scanFile(app, new String[] {dest.getAbsolutePath()}, null, null);
        return true;
    }

    /** Writes a snapshot as a JPEG to DCIM/<folder>/Photos/<prefix><time>.jpg. */
    public static boolean saveSnapshot(Application app, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File dest = new File(galleryDir("Photos/"), StoragePaths.filePrefix + time + ".jpg");
        try {
            FileUtils.forceMkdirParent(dest);
            try (OutputStream out = new FileOutputStream(dest)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return false;
                }
            }
        } catch (IOException e) {
            AppLogger.error("saveSnapshot: " + e);
            return false;
        }
        MediaScannerConnection.scanFile(app, new String[] {dest.getAbsolutePath()}, null, null);
        return true;
    }

    private static File galleryDir(String kind) {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(dcim, StoragePaths.folderName + kind);
    }
}
