package app.kit.dvr.sdk.net.api.command.result;

import base.net.protocol.result.CheckResult;

/**
 * Reply of 3029: the camera's Wi-Fi name and password.
 */
public class NetworkInfo extends CheckResult {

    public String ssid;
    public String password;

    @Override
    public void parse(String raw) {
        super.parse(raw);
        ssid = tag(raw, "SSID");
        password = tag(raw, "PASSPHRASE");
    }
}
