/*
 * Turns one File element of the camera's list into fields, then into a MediaItem for the lists and
 * players. parse reads each child tag through CheckResult's helpers; toMediaItem derives the
 * download URL from DeviceConnector.dvrIp and the path, the size text, the time in milliseconds
 * and the locked and photo flags.
 */
package base.net.protocol.result;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.device.connect.DeviceConnector;

/**
 * One file of the camera's list. The camera marks a locked (event) file read-only in ATTR and
 * keeps photos in its Photo folder.
 */
public class RemoteFile {

    public static final int ATTR_READ_ONLY = 1;

    public String name;
    public String path;
    public long size;
    public String time;
    public int attr;

    public static RemoteFile parse(String xml) {
        RemoteFile file = new RemoteFile();
        file.name = CheckResult.tag(xml, "NAME");
        file.path = CheckResult.tag(xml, "FPATH");
        String size = CheckResult.tag(xml, "SIZE");
        // A missing SIZE gives 0, while a present but non-numeric one makes Long.parseLong throw,
        // unlike ATTR below, which falls back to 0.
        file.size = size == null ? 0 : Long.parseLong(size);
        file.time = CheckResult.tag(xml, "TIME");
        file.attr = CheckResult.toInt(CheckResult.tag(xml, "ATTR"), 0);
        return file;
    }

    public boolean isLocked() {
        // Only bit 0 of ATTR counts, so ATTR 3 is locked and ATTR 2 is not.
        return (attr & ATTR_READ_ONLY) != 0;
    }

    public boolean isPhoto() {
        // For "/SD/Photo/a.jpg", end is 9 and start is 3, so the parent folder is "Photo" and the
        // file is a photo; with no slash end is -1 and the check stops before substring.
        int end = path.lastIndexOf('/');
        int start = path.lastIndexOf('/', end - 1);
        return end > 0 && path.substring(start + 1, end).equalsIgnoreCase("Photo");
    }

    public MediaItem toMediaItem() {
        MediaItem item = new MediaItem();
        item.name = name;
        item.path = path;
        // Only spaces are percent-encoded; other characters go into the URL as they are.
        item.url = "http://" + DeviceConnector.dvrIp + path.replace(" ", "%20");
        item.size = size;
        item.sizeStr = formatSize(size);
        try {
            // An unparseable TIME leaves time at 0.
            item.time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).parse(time).getTime();
        } catch (ParseException e) {
            item.time = 0;
        }
        item.locked = isLocked();
        item.photo = isPhoto();
        // The camera offers no reduced copies: a photo is its own thumbnail.
        item.thumbnail = item.photo ? item.url : null;
        return item;
    }

    public static String formatSize(long size) {
        // 1572864 bytes gives "1.5MB"; anything under 1048576 is shown in KB, so 512 bytes is
        // "0.5KB".
        if (size >= 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1fMB", size / 1048576f);
        }
        return String.format(Locale.ENGLISH, "%.1fKB", size / 1024f);
    }
}
