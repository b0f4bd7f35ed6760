package app.callback;

import app.device.connect.DeviceConnector;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;

public class ModeZeroResultCallback extends ProtocolHelper<CheckResult> {

    public final ModeZeroCallback outer;

    public ModeZeroResultCallback(ModeZeroCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        outer.callback.onFailed(errorMsg);
    }

    @Override
    public void onSuccess(CheckResult result) {
        // The caller is notified before the channel count drops to 0, so its onSuccess still sees
        // the old count.
        outer.callback.onSuccess();
        DeviceConnector.setChannelCount(0);
    }
}
