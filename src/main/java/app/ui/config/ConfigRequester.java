/*
 * Turns each settings action into one camera command, sent through CameraApi with a numeric
 * command ID, and passes the caller's callback through. Most setters send the option value as a
 * parameter, while the Wi-Fi name and password are sent as a string argument. Two actions chain
 * two requests: they forward the first error, and otherwise the second reply reaches the caller.
 * One setter stores its value locally without contacting the camera.
 */
package app.ui.config;

import app.device.connect.CameraApi;
import app.device.connect.DeviceConnector;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConfigRequester {

    public <T extends CheckResult> void check(ProtocolHelper<T> callback) {
        CameraApi.sendCommand(3018, callback);
    }

    public <T extends CheckResult> void setAdasEnabled(String enable, ProtocolHelper<T> callback) {
        // The setters' IDs match DrCallback.getSettingKey; here 9001 corresponds to "adas".
        CameraApi.sendCommandWithParam(9001, enable, callback);
    }

    /**
     * Commands 3010 and 2006 have no entry in DrCallback.getSettingKey, so they are not tied
     * to a named setting there.
     */
    public <T extends CheckResult> void setRecordMode(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2012, optionValue, callback);
    }

    public <T extends CheckResult> void setCrossLines(String optionValue, ProtocolHelper<T> callback) {
        // No device request is made: the value is saved in DeviceConnector and success is reported
        // at once with a null result, so the callback must accept null.
        DeviceConnector.saveCrossLine(optionValue);
        callback.onSuccess(null);
    }

    public <T extends CheckResult> void setDetectBattery(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(6002, optionValue, callback);
    }

    public <T extends CheckResult> void setAutoEventVideo(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(8085, optionValue, callback);
    }

    public <T extends CheckResult> void factoryReset(ProtocolHelper<T> callback) {
        CameraApi.sendCommand(3011, callback);
    }

    public <T extends CheckResult> void formatStorage(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(3010, optionValue, callback);
    }

    public <T extends CheckResult> void setGsensor(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2011, optionValue, callback);
    }

    public <T extends CheckResult> void setLoopingVideo(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2003, optionValue, callback);
    }

    public <T extends CheckResult> void setMoveObserve(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2006, optionValue, callback);
    }

    public <T extends CheckResult> void setParkGsensor(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(8071, optionValue, callback);
    }

    public <T extends CheckResult> void setParkingMode(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(6001, optionValue, callback);
    }

    public <T extends CheckResult> void setPhotoResolution(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(1002, optionValue, callback);
    }

    public <T extends CheckResult> void setSoundIndicator(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2007, optionValue, callback);
    }

    public <T extends CheckResult> void setVideoEncode(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(8083, optionValue, callback);
    }

    public <T extends CheckResult> void setVideoResolution(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2002, optionValue, callback);
    }

    public <T extends CheckResult> void setVoice(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(8084, optionValue, callback);
    }

    public <T extends CheckResult> void setWdr(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2004, optionValue, callback);
    }

    public <T extends CheckResult> void setTimestamp(String optionValue, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithParam(2008, optionValue, callback);
    }

    public <T extends CheckResult> void setWifiSsid(String ssid, ProtocolHelper<T> callback) {
        // The SSID and password use the str form of the command rather than par.
        CameraApi.sendCommandWithStr(3003, ssid, callback);
    }

    public <T extends CheckResult> void setWifiPassword(String password, ProtocolHelper<T> callback) {
        CameraApi.sendCommandWithStr(3004, password, callback);
    }

    /**
     * Sets the camera's clock to the phone's in two steps: the date (3005), then the time (3006).
     * Only the time result reaches the caller; a date error is passed on and the time is skipped.
     */
    public <T extends CheckResult> void syncTime(final ProtocolHelper<T> callback) {
        // One Date is captured so that both steps describe the same instant; otherwise a date
        // taken just before midnight could pair with a time from after it. Locale.US keeps the
        // yyyy-MM-dd and HH:mm:ss output in ASCII digits whatever the phone's locale.
        final Date now = new Date();
        CameraApi.sendCommandWithStr(3005, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now), new ProtocolHelper<T>() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(T result) {
                // The time step reuses the caller's callback, so its reply is the one the caller
                // sees.
                CameraApi.sendCommandWithStr(3006, new SimpleDateFormat("HH:mm:ss", Locale.US).format(now), callback);
            }
        });
    }

    public <T extends CheckResult> void queryOption(String optionName, final ProtocolHelper<T> callback) {
        CameraApi.queryOption(optionName, callback);
    }

    public <T extends CheckResult> void queryStatusOption(String optionName, ProtocolHelper<T> callback) {
        CameraApi.queryStatusOption(optionName, callback);
    }

    public <T extends CheckResult> void queryDeviceStatus(ProtocolHelper<T> callback) {
        // Refreshes first and discards that reply, then fetches the status for the caller. A
        // refresh error is forwarded, and no fetch happens.
        CameraApi.refreshStatus(new ProtocolHelper<T>() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(T result) {
                CameraApi.fetchStatus(callback);
            }
        });
    }
}
