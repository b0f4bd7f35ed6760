/*
 * Gives a tab its file list through a FileLoadCallback. For the camera, the device callback does
 * the whole load, including onStart and onFinish. For the phone, the source's folder is read on
 * the calling thread, each media file becomes a local MediaItem, and onStart, onLoaded and
 * onFinish follow in that order.
 */
package base.media.tabs;

import com.quarero.app.common.medialist.beans.MediaItem;

import base.media.load.FileLoadCallback;
import base.net.protocol.result.RemoteFile;
import core.media.kit.util.MediaFileUtils;
import dvr.kit.device.core.common.DvrStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the files of a tab: the camera's list through the device callback, or the downloaded files
 * under the source's root folder. The list shows them pageSize at a time.
 */
public class MediaFetcher {

    public final int pageSize;

    public MediaFetcher(int pageSize) {
        this.pageSize = pageSize;
    }

    public void load(MediaTab tab, MediaSource source, boolean local, FileLoadCallback callback) {
        if (!local) {
            // The tab id goes to the camera as the file type.
            DvrStatus.getInstance().getCallback().loadRemoteFiles(tab.id, callback);
            return;
        }
        callback.onStart();
        // Tab 1 reads the locked folder; the photo flag comes from the source, not the tab.
        boolean locked = tab.id == 1;
        File folder = new File(MediaFileUtils.getLocalFolder(source.getRootPath(), source.photo, locked));
        List<MediaItem> items = new ArrayList<>();
        File[] files = folder.listFiles();
        // A missing or unreadable folder lists as null and yields an empty list, which is still
        // delivered through onLoaded.
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && MediaFileUtils.isMediaFile(file.getName())) {
                    items.add(toMediaItem(file, source.photo, locked));
                }
            }
        }
        callback.onLoaded(items);
        callback.onFinish();
    }

    private static MediaItem toMediaItem(File file, boolean photo, boolean locked) {
        MediaItem item = new MediaItem();
        item.name = file.getName();
        item.path = file.getAbsolutePath();
        // A local file serves as its own playback address and thumbnail.
        item.url = item.path;
        item.thumbnail = item.path;
        item.size = file.length();
        item.sizeStr = RemoteFile.formatSize(item.size);
        item.time = file.lastModified();
        item.photo = photo;
        item.locked = locked;
        item.local = true;
        return item;
    }
}
