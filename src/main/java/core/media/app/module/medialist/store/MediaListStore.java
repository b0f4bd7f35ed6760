package core.media.app.module.medialist.store;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.dorvera.StoragePaths;
import core.media.kit.util.MediaFileUtils;
import lib.dashcam.app.common.media.track.TrackPoint;

import java.util.List;

/**
 * What the list hands to the players: its items, the one tapped, whether they are the phone's
 * files and whether they may be deleted, and the track of the current video.
 */
public class MediaListStore {

    private static List<MediaItem> items;
    private static int index = -1;
    private static boolean localMode;
    private static boolean deletable;
    private static List<TrackPoint> trackPoints;

    public static synchronized void open(List<MediaItem> list, int current, boolean local, boolean canDelete) {
        items = list;
        index = current;
        localMode = local;
        deletable = canDelete;
        trackPoints = null;
    }

    public static synchronized List<MediaItem> getItems() {
        return items;
    }

    public static synchronized int getIndex() {
        return index;
    }

    public static synchronized boolean isDeletable() {
        return deletable;
    }

    public static synchronized boolean isLocalMode() {
        return localMode;
    }

    /** The cached track if any, else the track file beside the current video's phone copy. */
    public static synchronized List<TrackPoint> loadTrackPoints() {
        if (trackPoints != null) {
            return trackPoints;
        }
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        }
        MediaItem item = items.get(index);
        String path = item.local ? item.path : MediaFileUtils.buildLocalPath(StoragePaths.baseDir, item);
        return TrackPoint.load(path);
    }

    public static synchronized void cacheTrackPoints(List<TrackPoint> points) {
        trackPoints = points;
    }
}
