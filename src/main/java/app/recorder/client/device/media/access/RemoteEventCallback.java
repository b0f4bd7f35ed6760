package app.recorder.client.device.media.access;

import android.os.Handler;

import com.quarero.app.common.medialist.beans.MediaItem;

import base.media.load.FileLoadCallback;

import java.util.List;

/**
 * A file load whose answer arrives on the given Handler: onActionSucceed with the files, or
 * onActionFailed when the load failed or ended without a list.
 */
public abstract class RemoteEventCallback extends FileLoadCallback {

    private final Handler handler;
    private boolean answered;

    public RemoteEventCallback(Handler handler) {
        this.handler = handler;
    }

    public abstract void onActionSucceed(List<MediaItem> items);

    public abstract void onActionFailed(String message);

    @Override
    public void onLoaded(final List<MediaItem> items) {
        answered = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onActionSucceed(items);
            }
        });
    }

    @Override
    public void onError(final String message) {
        answered = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onActionFailed(message);
            }
        });
    }

    @Override
    public void onFinish() {
        if (!answered) {
            onError(null);
        }
    }
}
