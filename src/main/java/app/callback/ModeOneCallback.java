/*
 * Runs after a mode switch succeeds: it starts recording and hands the reply to
 * ModeOneResultCallback. A failed switch goes straight to the wrapped callback.
 */
package app.callback;

import app.device.connect.CameraApi;
import dvr.kit.device.core.common.DvrStatus;

public class ModeOneCallback extends DvrStatus.PrepareCallback {

    public final DvrStatus.PrepareCallback callback;

    public ModeOneCallback(DvrStatus.PrepareCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailed(String reason) {
        callback.onFailed(reason);
    }

    @Override
    public void onSuccess() {
        CameraApi.startRecord(new ModeOneResultCallback(this));
    }
}
