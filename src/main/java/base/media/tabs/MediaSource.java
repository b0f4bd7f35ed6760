package base.media.tabs;

import app.dorvera.StoragePaths;

/**
 * Where the files of a tab come from: one camera (by id), videos or photos, loaded by its fetcher.
 * The source of the tab being shown is the instance.
 */
public class MediaSource {

    private static MediaSource instance;

    public String name;
    public int cameraId;
    public boolean photo;
    public MediaFetcher fetcher;

    public static MediaSource ofVideo(String name, int cameraId, MediaFetcher fetcher) {
        return create(name, cameraId, false, fetcher);
    }

    public static MediaSource ofPhoto(String name, int cameraId, MediaFetcher fetcher) {
        return create(name, cameraId, true, fetcher);
    }

    private static MediaSource create(String name, int cameraId, boolean photo, MediaFetcher fetcher) {
        MediaSource source = new MediaSource();
        source.name = name;
        source.cameraId = cameraId;
        source.photo = photo;
        source.fetcher = fetcher;
        return source;
    }

    /** The source being shown, null before a list screen has shown one. */
    public static synchronized MediaSource getInstance() {
        return instance;
    }

    public static synchronized void setInstance(MediaSource source) {
        instance = source;
    }

    /** The phone folder that downloaded files go to. */
    public String getRootPath() {
        return StoragePaths.baseDir;
    }
}
