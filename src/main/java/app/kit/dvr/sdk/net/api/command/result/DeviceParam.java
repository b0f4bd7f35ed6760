package app.kit.dvr.sdk.net.api.command.result;

import base.net.protocol.result.CheckResult;

/**
 * Reply of 3012: the camera's firmware version in {@code <String>}.
 */
public class DeviceParam extends CheckResult {

    public String value;

    @Override
    public void parse(String raw) {
        super.parse(raw);
        value = text;
    }
}
