package app.device.connect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.camera.command.CommandUrlBuilder;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;
import base.net.protocol.result.FileListResult;

/**
 * The camera's operations, one command each. With ProtocolHelper.sync() a call blocks and returns
 * the reply; otherwise it returns null and the helper is called back on a worker thread.
 */
public class CameraApi {

    public static <T extends CheckResult> T sendCommand(int cmd, ProtocolHelper<T> callback) {
        return callback.send(CommandUrlBuilder.buildCommandUrl(cmd, null, null), CheckResult.class);
    }

    public static <T extends CheckResult> T sendCommandWithParam(int cmd, String par, ProtocolHelper<T> callback) {
        return callback.send(CommandUrlBuilder.buildCommandUrlWithParam(cmd, par), CheckResult.class);
    }

    /** The text is URL-encoded on the way. */
    public static <T extends CheckResult> T sendCommandWithStr(int cmd, String str, ProtocolHelper<T> callback) {
        return callback.send(CommandUrlBuilder.buildCommandUrlWithStr(cmd, encode(str)), CheckResult.class);
    }

    /** 4003: deletes the file at the camera path. */
    public static <T extends CheckResult> T deleteFile(String path, ProtocolHelper<T> callback) {
        return sendCommandWithStr(4003, path, callback);
    }

    /** 3015: the file list; type 0 normal videos, 1 locked videos, 3 photos. */
    public static FileListResult loadFileList(int type, ProtocolHelper<FileListResult> callback) {
        return callback.send(CommandUrlBuilder.buildCommandUrlWithParam(3015, String.valueOf(type)), FileListResult.class);
    }

    public static <T extends CheckResult> T startRecord(ProtocolHelper<T> callback) {
        return sendCommandWithParam(2001, "1", callback);
    }

    public static <T extends CheckResult> T stopRecord(ProtocolHelper<T> callback) {
        return sendCommandWithParam(2001, "0", callback);
    }

    /** 8203: "1" the memory card, "0" the built-in storage. */
    public static <T extends CheckResult> T switchStorage(String code, ProtocolHelper<T> callback) {
        return sendCommandWithParam(8203, code, callback);
    }

    public static <T extends CheckResult> T heartbeat(ProtocolHelper<T> callback) {
        return sendCommand(3016, callback);
    }

    /** 2017: the camera keeps an event (locked) video. */
    public static <T extends CheckResult> T sendTrigger(ProtocolHelper<T> callback) {
        return sendCommand(2017, callback);
    }

    /** 3010: formats the memory card. */
    public static <T extends CheckResult> T format(ProtocolHelper<T> callback) {
        return sendCommandWithParam(3010, "1", callback);
    }

    /** 3001: 0 photo, 1 movie, 2 playback. */
    public static <T extends CheckResult> T setMode(int mode, ProtocolHelper<T> callback) {
        return sendCommandWithParam(3001, String.valueOf(mode), callback);
    }

    public static <T extends CheckResult> T takePhoto(ProtocolHelper<T> callback) {
        return sendCommand(1001, callback);
    }

    /** 3028: shows the channel with the given id. */
    public static <T extends CheckResult> T switchChannel(String channelId, ProtocolHelper<T> callback) {
        return sendCommandWithParam(3028, channelId, callback);
    }

    /** 3031 for the one setting command given: its menu options. */
    public static <T extends CheckResult> T queryOption(String cmd, ProtocolHelper<T> callback) {
        return sendCommandWithStr(3031, cmd, callback);
    }

    /** 3014 for the one setting command given: its current value. */
    public static <T extends CheckResult> T queryStatusOption(String cmd, ProtocolHelper<T> callback) {
        return sendCommandWithStr(3014, cmd, callback);
    }

    /** 3016: asks the camera for a fresh answer before fetchStatus. */
    public static <T extends CheckResult> T refreshStatus(ProtocolHelper<T> callback) {
        return sendCommand(3016, callback);
    }

    /** 3014: every setting's current value. */
    public static <T extends CheckResult> T fetchStatus(ProtocolHelper<T> callback) {
        return sendCommand(3014, callback);
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
