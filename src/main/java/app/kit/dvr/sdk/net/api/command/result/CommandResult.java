package app.kit.dvr.sdk.net.api.command.result;

import base.net.protocol.result.CheckResult;

/**
 * Reply of 3031: the camera's settings menu; data is the reply's XML, which the settings screen
 * reads.
 */
public class CommandResult extends CheckResult {

    public String data;

    @Override
    public void parse(String raw) {
        super.parse(raw);
        data = raw;
    }

    public String getText() {
        return data != null ? data : message;
    }
}
