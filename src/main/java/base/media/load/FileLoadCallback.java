package base.media.load;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.util.List;

/**
 * Answers of a file list load: onStart first, then onLoaded or onError, onFinish last.
 */
public abstract class FileLoadCallback {

    public void onStart() {
    }

    public void onError(String message) {
    }

    public abstract void onLoaded(List<MediaItem> items);

    public void onFinish() {
    }
}
