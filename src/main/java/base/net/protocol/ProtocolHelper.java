package base.net.protocol;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.camera.command.CommandUrlBuilder;
import app.camera.command.ZeroWidthChecker;
import app.kit.dvr.sdk.net.api.command.CommandFactory;
import app.kit.dvr.sdk.net.api.command.result.CommandResult;
import app.kit.dvr.sdk.net.api.command.result.DeviceInfo;
import app.kit.dvr.sdk.net.api.command.result.DeviceParam;
import app.kit.dvr.sdk.net.api.command.result.NetworkInfo;
import base.net.protocol.result.CheckResult;

/**
 * Receives the camera's reply to one command: onSuccess for status 0, onError(code, message)
 * otherwise (-1000 when no answer came). Callbacks run on a worker thread. A helper from sync()
 * makes the call block and return the result instead; one from noop() ignores it.
 * The static queries below block and are what the device check runs, one command each.
 */
public abstract class ProtocolHelper<T extends CheckResult> {

    private static final ExecutorService WORKER = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "camera-command");
            thread.setDaemon(true);
            return thread;
        }
    });

    private boolean blocking;

    public void onSuccess(T result) {
    }

    public void onError(int code, String msg) {
    }

    public static <T extends CheckResult> ProtocolHelper<T> sync() {
        ProtocolHelper<T> helper = new ProtocolHelper<T>() {
        };
        helper.blocking = true;
        return helper;
    }

    public static <T extends CheckResult> ProtocolHelper<T> noop() {
        return new ProtocolHelper<T>() {
        };
    }

    /**
     * Sends the command path to the camera and reads the reply as type. Blocks and returns the
     * result for a sync() helper; otherwise returns null and calls back on a worker thread.
     */
    @SuppressWarnings("unchecked")
    public T send(final String path, final Class<? extends CheckResult> type) {
        final CommandFactory.Request request = CommandFactory.newRequest();
        if (blocking) {
            return (T) request.send(path, type);
        }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                T result = (T) request.send(path, type);
                if (result.isSuccess()) {
                    onSuccess(result);
                } else {
                    onError(result.code, result.message);
                }
            }
        });
        return null;
    }

    /** 2016: the reply proves a camera answers; its value is the recording state (1 recording, 0 not). */
    public static CheckResult checkDevice(CommandFactory.Request request) {
        return request.send(CommandUrlBuilder.buildCommandUrl(2016, null, null), CheckResult.class);
    }

    /** 3002: the commands the camera supports; null when it does not answer. */
    public static ZeroWidthChecker queryBridgeState(CommandFactory.TypedRequest<ZeroWidthChecker> request) {
        ZeroWidthChecker result = new ZeroWidthChecker();
        try {
            result.parse(CommandUrlBuilder.get("http://" + request.host + CommandUrlBuilder.buildCommandUrl(3002, null, null)));
        } catch (IOException e) {
            return null;
        }
        return result;
    }

    /** 3012: the firmware version. */
    public static DeviceParam queryDeviceParam(CommandFactory.TypedRequest<DeviceParam> request) {
        return request.send(CommandUrlBuilder.buildCommandUrl(3012, null, null));
    }

    /** 3027: the number of camera channels. */
    public static CheckResult queryChannelInfo(CommandFactory.Request request) {
        return request.send(CommandUrlBuilder.buildCommandUrl(3027, null, null), CheckResult.class);
    }

    /** 3005 and 3006: sets the camera's date and time to the phone's. */
    public static CheckResult sendSetupRequest(CommandFactory.Request request) {
        Date now = new Date();
        CheckResult result = request.send(CommandUrlBuilder.buildCommandUrlWithStr(3005,
                new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(now)), CheckResult.class);
        if (!result.isSuccess()) {
            return result;
        }
        return request.send(CommandUrlBuilder.buildCommandUrlWithStr(3006,
                new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(now)), CheckResult.class);
    }

    /** 2015: starts the live view. */
    public static CheckResult sendStartRequest(CommandFactory.Request request) {
        return request.send(CommandUrlBuilder.buildCommandUrlWithParam(2015, "1"), CheckResult.class);
    }

    /** 3029: the camera's Wi-Fi name and password. */
    public static NetworkInfo queryNetworkInfo(CommandFactory.TypedRequest<NetworkInfo> request) {
        return request.send(CommandUrlBuilder.buildCommandUrl(3029, null, null));
    }

    /** 3014: every setting's current value. */
    public static DeviceInfo queryDeviceInfo(CommandFactory.TypedRequest<DeviceInfo> request) {
        return request.send(CommandUrlBuilder.buildCommandUrl(3014, null, null));
    }

    /** 3031: the settings menu. */
    public static CommandResult queryCommandResult(CommandFactory.TypedRequest<CommandResult> request) {
        return request.send(CommandUrlBuilder.buildCommandUrl(3031, null, null));
    }
}
