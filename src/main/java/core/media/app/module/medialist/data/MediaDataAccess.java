package core.media.app.module.medialist.data;

import android.os.Handler;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.dorvera.StoragePaths;
import core.media.kit.util.MediaFileUtils;
import dvr.kit.device.core.common.DvrStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Downloads camera files to the phone and deletes files on the camera or on the phone. Tasks run
 * one after another on a worker thread; their callbacks are posted on the callback's Handler in
 * this order: onStarted (once queued), per item onItemStarted (and onProgress while downloading), then
 * onSucceeded when every item was done or else onFailed, and onFinished last.
 */
public class MediaDataAccess {

    private static MediaDataAccess instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Handles of the tasks running or waiting. */
    private final List<TaskHandle> pending = new ArrayList<>();

    public static synchronized MediaDataAccess getInstance() {
        if (instance == null) {
            instance = new MediaDataAccess();
        }
        return instance;
    }

    /** Answers of a media task, each posted on the Handler given here. */
    public abstract static class MediaDownloadCallback {

        private final Handler handler;

        public MediaDownloadCallback(Handler handler) {
            this.handler = handler;
        }

        public abstract void onStarted(List<MediaItem> items, TaskHandle handle);

        public abstract void onItemStarted(MediaItem item, List<MediaItem> items);

        public void onProgress(long done, long total) {
        }

        public abstract void onSucceeded(List<MediaItem> items);

        /** failedItems were not done (cancelled ones included); doneItems were done before. */
        public abstract void onFailed(List<MediaItem> failedItems, List<MediaItem> doneItems, String message);

        public abstract void onFinished();
    }

    /** One item's work; throws with a message when the item could not be done. */
    private interface ItemJob {
        void run(MediaItem item, TaskHandle handle, MediaDownloadCallback callback) throws IOException;
    }

    /**
     * Fetches each item's camera URL to its phone path (MediaFileUtils.buildLocalPath), and a
     * video's track file beside it when the camera has one. An item already on the phone is
     * fetched again only with overwrite.
     */
    public void downloadMedia(List<MediaItem> items, final boolean overwrite, MediaDownloadCallback callback) {
        runTask(items, callback, new ItemJob() {
            @Override
            public void run(MediaItem item, TaskHandle handle, MediaDownloadCallback cb) throws IOException {
                File dest = new File(MediaFileUtils.buildLocalPath(StoragePaths.baseDir, item));
                if (dest.exists() && !overwrite) {
                    return;
                }
                fetch(item.url, dest, handle, cb, true);
                if (item.time > 0) {
                    dest.setLastModified(item.time);
                }
                if (!item.photo && !handle.isCancelled()) {
                    try {
                        fetch(trackFile(item.url), new File(trackFile(dest.getPath())), handle, cb, false);
                    } catch (FileNotFoundException e) {
                        // this video has no track
                    }
                }
            }
        });
    }

    /** Deletes the items on the phone (local) or on camera cameraId. */
    public void deleteMedia(final int cameraId, final boolean local, List<MediaItem> items, MediaDownloadCallback callback) {
        runTask(items, callback, new ItemJob() {
            @Override
            public void run(MediaItem item, TaskHandle handle, MediaDownloadCallback cb) throws IOException {
                if (local) {
                    File file = new File(item.path);
                    if (!file.delete()) {
                        throw new IOException("cannot delete " + item.name);
                    }
                    FileUtils.deleteQuietly(new File(trackFile(item.path)));
                } else if (DvrStatus.getInstance().getCallback().deleteFile(item.path, cameraId) != 1) {
                    throw new IOException("camera refused to delete " + item.name);
                }
            }
        });
    }

    /** The camera items that have no copy on the phone (or, with checkSize, a copy of another size). */
    public List<MediaItem> getNewItems(List<MediaItem> items, boolean checkSize) {
        List<MediaItem> newItems = new ArrayList<>();
        for (MediaItem item : items) {
            File file = new File(MediaFileUtils.buildLocalPath(StoragePaths.baseDir, item));
            if (!file.exists() || (checkSize && file.length() != item.size)) {
                newItems.add(item);
            }
        }
        return newItems;
    }

    /** Cancels the task that is running and those waiting behind it. */
    public void cancelRunning() {
        synchronized (pending) {
            for (TaskHandle handle : pending) {
                handle.cancel();
            }
        }
    }

    private void runTask(final List<MediaItem> items, final MediaDownloadCallback cb, final ItemJob job) {
        final TaskHandle handle = new TaskHandle();
        synchronized (pending) {
            pending.add(handle);
        }
        // Started as soon as it is queued, so the handle can cancel it while it waits.
        post(cb, new Runnable() {
            @Override
            public void run() {
                cb.onStarted(items, handle);
            }
        });
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final List<MediaItem> done = new ArrayList<>();
                final List<MediaItem> failed = new ArrayList<>();
                String message = null;
                for (final MediaItem item : items) {
                    if (handle.isCancelled()) {
                        failed.add(item);
                        continue;
                    }
                    post(cb, new Runnable() {
                        @Override
                        public void run() {
                            cb.onItemStarted(item, items);
                        }
                    });
                    try {
                        job.run(item, handle, cb);
                        if (handle.isCancelled()) {
                            failed.add(item);
                        } else {
                            done.add(item);
                        }
                    } catch (IOException e) {
                        failed.add(item);
                        message = e.getMessage();
                    }
                }
                synchronized (pending) {
                    pending.remove(handle);
                }
                final String error = message;
                post(cb, new Runnable() {
                    @Override
                    public void run() {
                        if (failed.isEmpty()) {
                            cb.onSucceeded(done);
                        } else {
                            cb.onFailed(failed, done, error);
                        }
                        cb.onFinished();
                    }
                });
            }
        });
    }

    private static void post(MediaDownloadCallback cb, Runnable action) {
        cb.handler.post(action);
    }

    private static String trackFile(String path) {
        return FilenameUtils.removeExtension(path) + ".NMEA";
    }

    /**
     * GETs url into dest through a .part file, reporting progress when asked. A cancel stops the
     * read and leaves no file.
     */
    private static void fetch(String url, File dest, TaskHandle handle, final MediaDownloadCallback cb,
            boolean progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        File part = new File(dest.getPath() + ".part");
        try {
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException("HTTP 404: " + url);
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + ": " + url);
            }
            final long total = conn.getContentLengthLong();
            long read = 0;
            int lastPercent = -1;
            FileUtils.forceMkdirParent(part);
            try (InputStream in = conn.getInputStream(); OutputStream out = FileUtils.openOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while (!handle.isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    int percent = total > 0 ? (int) (read * 100 / total) : 0;
                    if (progress && percent != lastPercent) {
                        lastPercent = percent;
                        final long doneBytes = read;
                        post(cb, new Runnable() {
                            @Override
                            public void run() {
                                cb.onProgress(doneBytes, total);
                            }
                        });
                    }
                }
            }
            if (!handle.isCancelled()) {
                FileUtils.deleteQuietly(dest);
                FileUtils.moveFile(part, dest);
            }
        } finally {
            FileUtils.deleteQuietly(part);
            conn.disconnect();
        }
    }
}
