package app.callback;

import app.device.connect.DeviceConnector;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;

public class ModeOneResultCallback extends ProtocolHelper<CheckResult> {

    public final ModeOneCallback outer;

    public ModeOneResultCallback(ModeOneCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        outer.callback.onFailed(errorMsg);
    }

    @Override
    public void onSuccess(CheckResult result) {
        // The caller is notified before the channel count becomes 1, so its onSuccess still sees
        // the old count.
        outer.callback.onSuccess();
        DeviceConnector.setChannelCount(1);
    }
}
