/*
 * Ends the stop-record chain by forwarding the device reply to the originally wrapped callback.
 */
package app.callback;

import app.device.connect.DeviceConnector;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;

public class ModeZeroResultCallback extends ProtocolHelper<CheckResult> {

    public final ModeZeroCallback modeCallback;

    public ModeZeroResultCallback(ModeZeroCallback modeCallback) {
        this.modeCallback = modeCallback;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        modeCallback.callback.onFailed(errorMsg);
    }

    @Override
    public void onSuccess(CheckResult result) {
        // onSuccess reaches the caller before the count is reset to 0; on error the count is
        // untouched.
        modeCallback.callback.onSuccess();
        DeviceConnector.setChannelCount(0);
    }
}
