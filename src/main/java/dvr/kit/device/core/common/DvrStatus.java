package dvr.kit.device.core.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dcdz.R;

import app.device.connect.DeviceConnector;
import app.kit.dvr.sdk.net.api.command.result.DeviceInfo;
import base.media.load.FileLoadCallback;
import common.camera.CameraInfo;
import common.util.AppHolder;
import common.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The facade the screens call: connection state and its local broadcast, the connection log, the
 * saved camera network and the per-app connect settings. Device work is handed on to the
 * DeviceCallback the Application gives it.
 */
public class DvrStatus {

    public static final String ACTION_STATE_CHANGED = "DrHelper.STATE_CHANGED";
    public static final String EXTRA_STATE = "state";

    private static final DvrStatus instance = new DvrStatus();
    private static final StringBuilder connectLog = new StringBuilder();
    private static final StringBuilder resultLog = new StringBuilder();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    private static boolean autoConnect = true;

    /** When set, every heartbeat's summary is shown as a toast. */
    public boolean showDebugInfo = false;

    private DeviceCallback callback;
    private Activity resumedActivity;
    private boolean playing;
    private Intent pendingPlay;

    public static DvrStatus getInstance() {
        return instance;
    }

    /**
     * Called once by the Application: the device callback, and the screen tracking that the debug
     * panel needs for its window.
     */
    public static void init(Application application, DeviceCallback callback) {
        instance.callback = callback;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                instance.resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (instance.resumedActivity == activity) {
                    instance.resumedActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public DeviceCallback getCallback() {
        return callback;
    }

    // ---- connection log ----

    public static void log(String msg) {
        Log.d("DvrStatus", msg);
        synchronized (connectLog) {
            connectLog.append(timeFormat.format(new Date())).append(' ').append(msg).append('\n');
        }
    }

    /** Starts a new attempt: the steps and the result messages of the previous one go. */
    public static void clearLog() {
        synchronized (connectLog) {
            connectLog.setLength(0);
            resultLog.setLength(0);
        }
    }

    public static String getConnectLog() {
        synchronized (connectLog) {
            return connectLog.toString();
        }
    }

    /** The messages the last attempt ended with (see showMessage). */
    public static String getCommonSteps() {
        synchronized (connectLog) {
            return resultLog.toString();
        }
    }

    /** Shows the message from any thread and keeps it as the result of the attempt. */
    public static void showMessage(String msg) {
        synchronized (connectLog) {
            resultLog.append(msg).append('\n');
        }
        ToastUtils.show(msg);
    }

    // ---- state ----

    public static void setDeviceIp(String ip) {
        instance.callback.setDeviceIp(ip);
    }

    /** Tells the screens, through the local broadcast ConnectingActivity listens to. */
    public static void onStateChanged(ConnectionState state) {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        LocalBroadcastManager.getInstance(AppHolder.getContext()).sendBroadcast(intent);
    }

    public static ConnectionState parseState(Intent intent) {
        if (!ACTION_STATE_CHANGED.equals(intent.getAction()) || !intent.hasExtra(EXTRA_STATE)) {
            return null;
        }
        return ConnectionState.valueOf(intent.getStringExtra(EXTRA_STATE));
    }

    public void onDeviceConnected() {
        callback.saveCredentials();
        callback.startHeartbeat();
    }

    public void onDeviceDisconnecting() {
        callback.stopHeartbeat();
    }

    // ---- saved camera network and connect settings ----

    public static void saveWifiCredentials(String prefsName, String ssid, String password) {
        AppHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("wifi_password_" + ssid, password)
                .apply();
    }

    /** The password saved for the given camera network, null if none. */
    public static String getSavedWifiPassword(String ssid) {
        return AppHolder.getContext().getSharedPreferences(AppConfig.getPrefsName(), Context.MODE_PRIVATE)
                .getString("wifi_password_" + ssid, null);
    }

    public static boolean hasPreviousDvr() {
        return instance.callback.isAvailable();
    }

    public static boolean isAdvancedConnect() {
        return AppHolder.getContext().getSharedPreferences("connect_type", Context.MODE_PRIVATE)
                .getBoolean("advance", false);
    }

    public static void setAutoConnect(boolean value) {
        autoConnect = value;
    }

    // ---- hand-ons to the device callback ----

    public void connect() {
        callback.connect();
    }

    public void disconnect() {
        callback.disconnect();
    }

    public void resetState() {
        callback.resetState();
    }

    public boolean isConnected() {
        return callback.isConnected();
    }

    public boolean isConnecting() {
        return callback.isConnecting();
    }

    /** A connect or a disconnect is under way. */
    public boolean isBusy() {
        return callback.isConnecting() || callback.isDisconnecting();
    }

    /** Connected, with the camera's settings loaded. */
    public boolean isReadyToPlay() {
        return callback.isConnected() && callback.getSettingsStatus() == SettingsStatus.SETTINGS_STATUS_DONE;
    }

    public boolean isNetBridgeSupported() {
        return callback.isNetBridgeEnabled();
    }

    public String getDeviceId() {
        return callback.getIdentifier();
    }

    /** The connected camera as the phone knows it: its network name. */
    public String getDrSerial() {
        return callback.getDeviceName();
    }

    public void prepareAutoDownload(PrepareCallback prepareCallback) {
        callback.prepareSwitchStorage(prepareCallback);
    }

    public void loadRemoteEvents(FileLoadCallback fileLoadCallback) {
        callback.loadEventFiles(fileLoadCallback);
    }

    public void openMedia(Activity activity) {
        if (callback.isConnected()) {
            callback.openRemoteMedia(activity);
        } else {
            callback.openLocalMedia(activity);
        }
    }

    /** A live view that the link dropped under, to be opened again once connected. */
    public boolean hasPendingPlay() {
        return pendingPlay != null;
    }

    public void setPendingPlay(Intent intent) {
        pendingPlay = intent;
    }

    public void openPendingPlay(Activity activity) {
        Intent intent = pendingPlay;
        pendingPlay = null;
        activity.startActivity(intent);
    }

    /** A line naming the camera a video comes from: its network name and address; null for a phone file. */
    public String getDvrInfo(String url) {
        String ip = callback.getDvrIp();
        if (url == null || ip == null || !url.contains(ip)) {
            return null;
        }
        return callback.getDeviceName() + " " + ip;
    }

    /** The camera has storage of its own beside the card: it reports the storage switch setting. */
    public boolean supportsEmmc() {
        DeviceInfo info = DeviceConnector.deviceInfo;
        return info != null && info.capability.isSupported("switch_storeage");
    }

    /** True while the live view is shown (set by it). */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /** The facade's session data goes: the log and the debug switch. */
    public void release() {
        clearLog();
        showDebugInfo = false;
    }

    /** The connection log, with a button that turns the heartbeat toasts on and off. */
    public void showDebugPanel() {
        final Activity activity = resumedActivity;
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.conn_debug_panel)
                .setMessage(getConnectLog())
                .setPositiveButton(showDebugInfo ? R.string.conn_debug_info_off : R.string.conn_debug_info_on,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDebugInfo = !showDebugInfo;
                            }
                        })
                .setNegativeButton(R.string.conn_close, null)
                .show();
    }

    // ---- nested types ----

    public enum ConnectionState {
        IDLE, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, REJECTED_BY_TIMA
    }

    public enum SettingsStatus {
        SETTINGS_STATUS_ING, SETTINGS_STATUS_DONE, SETTINGS_STATUS_ERROR
    }

    /** Steps of a device operation; each answer is optional. */
    public static class PrepareCallback {
        public void onStart() {
        }

        public void onSuccess() {
        }

        public void onFailed(String reason) {
        }

        public void onFinish() {
        }
    }

    /** What a camera family does for the facade (the app gives DrCallback). */
    public static abstract class DeviceCallback {
        public abstract int deleteFile(String fileName, int cameraId);

        public abstract void loadEventFiles(FileLoadCallback callback);

        public abstract void loadRemoteFiles(int type, FileLoadCallback callback);

        public abstract void prepareSwitchStorage(PrepareCallback callback);

        public abstract boolean supportsRemoteFiles();

        public abstract void resetState();

        public abstract void saveCredentials();

        public abstract String getIdentifier();

        public abstract void setDeviceIp(String ip);

        public abstract void connect();

        public abstract boolean isAvailable();

        public abstract void stopHeartbeat();

        public abstract void startHeartbeat();

        public abstract String getDvrIp();

        public abstract void disconnect();

        public abstract boolean isFeatureEnabled();

        public abstract void sendTrigger(PrepareCallback callback);

        public abstract SettingsStatus getSettingsStatus();

        public abstract void requestModeTwo(PrepareCallback callback);

        public abstract void resumeRecord();

        public abstract void stopRecord(PrepareCallback callback);

        public abstract void startRecord(PrepareCallback callback);

        public abstract String getSettingKey(int id);

        public abstract void takePhoto();

        public abstract String decodeText(String str);

        public abstract void switchChannel(PrepareCallback callback);

        public abstract CameraInfo getCamera(String id);

        public abstract boolean supportsSettings();

        public abstract CameraInfo getPrimaryCamera();

        public abstract void resetCrossLine();

        public abstract boolean isConnected();

        public abstract boolean isConnecting();

        public abstract boolean isDisconnected();

        public abstract boolean isDisconnecting();

        public abstract boolean isMultiChannel();

        public abstract boolean hasChannels();

        public abstract boolean setChannelCount(int count);

        public abstract void formatStorage(PrepareCallback callback);

        public abstract void setStorage(int mode, PrepareCallback callback);

        public abstract void openSettings(Activity activity);

        public abstract void openRemoteMedia(Context context);

        public abstract void openLocalMedia(Context context);

        public abstract boolean isNetBridgeEnabled();

        public abstract String getDeviceName();

        public abstract boolean needsManualPairing();

        public abstract boolean canBrowseMedia();

        public abstract boolean canChangeSettings();

        /** Media tabs for the camera's files: 1 with the event tab, 0 without. */
        public Integer getSettingTabStatus() {
            return isFeatureEnabled() ? 1 : 0;
        }
    }
}
