/*
 * Runs after a mode switch succeeds: it stops recording and hands the reply to
 * ModeZeroResultCallback. A failed switch goes straight to the wrapped callback.
 */
package app.callback;

import app.device.connect.CameraApi;
import dvr.kit.device.core.common.DvrStatus;

public class ModeZeroCallback extends DvrStatus.PrepareCallback {

    public final DvrStatus.PrepareCallback callback;

    public ModeZeroCallback(DvrStatus.PrepareCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailed(String reason) {
        callback.onFailed(reason);
    }

    @Override
    public void onSuccess() {
        CameraApi.stopRecord(new ModeZeroResultCallback(this));
    }
}
