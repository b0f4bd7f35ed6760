/*
 * Keeps one process-wide session with a Wi-Fi device, using static state and static methods.
 * connect() marks the session CONNECTING and registers a Wi-Fi listener. It then either checks the
 * device on the current network or joins the saved network under a 20-second timeout, and
 * onWiFiChanged finishes that join. startDeviceCheck runs the protocol queries on a worker thread
 * and fills the setting fields. On success, onCheckApiSucceeded picks RTSP or HTTP streaming,
 * stores the network id, marks the session CONNECTED and starts polling; disconnect() undoes all
 * of this. createHandler must run before any timer method, because the timers post to handler.
 */
package app.device.connect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dcdz.R;

import common.util.AppHolder;
import app.kit.base.util.WifiHelper;
import app.kit.base.util.WifiMonitor;
import app.config.DefaultConfig;
import app.camera.command.ZeroWidthChecker;
import app.kit.dvr.sdk.net.api.command.CommandFactory;
import app.kit.dvr.sdk.net.api.command.EventDispatcher;
import app.kit.dvr.sdk.net.api.command.PollTask;
import base.net.protocol.result.CheckResult;
import app.kit.dvr.sdk.net.api.command.result.CommandResult;
import app.kit.dvr.sdk.net.api.command.result.DeviceInfo;
import app.kit.dvr.sdk.net.api.command.result.DeviceParam;
import app.kit.dvr.sdk.net.api.command.result.NetworkInfo;
import dvr.kit.device.core.common.AppConfig;
import dvr.kit.device.core.common.DvrStatus;
import base.net.protocol.ProtocolHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Every member is static, so all callers share one session, and a second connect overwrites the
 * first's fields.
 */
public class DeviceConnector {
    /**
     * Set only by createHandler, and used by every delayed runnable, so those runnables run on the
     * thread that created it.
     */
    public static Handler handler;
    /**
     * Non-null only between startPolling and stopPolling, so at most one poller exists at a time.
     */
    public static PollTask pollTask;
    public static WifiMonitor mWiFiMonitor;

    /**
     * Non-null while a join of the saved network waits for Wi-Fi; onWiFiChanged treats it as the
     * sign that a newly connected network should finish the connect.
     */
    public static Runnable mWifiTimeOut = null;
    /**
     * Pending disconnect scheduled after Wi-Fi drops during a connected session; cleared if Wi-Fi
     * returns to the same network first.
     */
    public static Runnable mDelayRunnable = null;

    public static String gsensor;
    public static String adas;

    public static String voice;
    public static String autoEventVideo;

    public static String crossLine;

    /**
     * Result of the last device-info query; loadDeviceInfo copies its params into the string
     * fields here.
     */
    public static DeviceInfo deviceInfo;
    public static boolean isChecking = false;
    /**
     * Set back to SETTINGS_STATUS_ING at each check, then to DONE or ERROR by the outcome of the
     * device-info query.
     */
    public static DvrStatus.SettingsStatus settingsStatus = DvrStatus.SettingsStatus.SETTINGS_STATUS_ING;

    /**
     * Reset to false at each check, and set from the bridge query only when that query returns a
     * result.
     */
    public static boolean netBridgeEnabled = false;
    public static String photoResolution;
    public static String soundIndicator;
    public static String detectBattery;
    public static String parkingMode;
    public static String recordMode;
    public static String firmwareVersion;
    /**
     * Cycled by nextChannelId, which wraps back to "0" after "5".
     */
    public static String[] channelIds = new String[]{"0", "1", "2", "3", "4", "5"};
    public static String videoEncode;
    public static int channelIndex = 0;
    public static String moveObserve;
    public static String loopingVideo;
    public static String timestamp;
    public static String wdr;
    /**
     * Replaced by the Wi-Fi gateway address in handleWifiConnected; rtspUrl and httpBaseUrl build
     * their addresses from it.
     */
    public static String dvrIp = DefaultConfig.defaultIp;
    public static String parkGsensor;
    public static String videoResolution;
    /**
     * Compared against 0, 1 and 2 by the isMode methods, so the initial -1 makes all three false.
     */
    public static int connectionMode = -1;

    /**
     * Non-null while a device check thread runs; startDeviceCheck refuses to start a second one,
     * and the thread clears this field when it ends.
     */
    public static Thread checkThread = null;
    public static DvrStatus.ConnectionState connectionState = DvrStatus.ConnectionState.IDLE;
    public static String ssid;
    public static String ssidPassword;
    public static int channelCount = 0;
    public static boolean multiChannel;

    /**
     * Android network id of the device's Wi-Fi, or -1 when none is known; onWiFiChanged compares
     * it with the current network.
     */
    public static int savedNetworkId = -1;


    /**
     * Synchronized like start/cancelWifiTimeout, so the read sees the runnable those methods last
     * set.
     */
    public static synchronized boolean hasWifiTimeout() {
        return mWifiTimeOut != null;
    }


    /**
     * Sets the field before persisting it, because saveCrossLine only writes the preference; the
     * next loadCrossLine then returns "0" instead of its default "1".
     */
    public static void resetCrossLine() {
        crossLine = "0";
        saveCrossLine(crossLine);
    }

    public static String rtspUrl() {
        return "rtsp://" + dvrIp + "/xxxx.mov";
    }

    /**
     * Does nothing when no device info has been fetched, which leaves the earlier values in place;
     * crossLine is the one setting read from local preferences rather than from the device.
     */
    public static void loadDeviceInfo() {
        if (deviceInfo != null) {
            soundIndicator = deviceInfo.params.get(2007);
            recordMode = deviceInfo.params.get(2012);
            videoResolution = deviceInfo.params.get(2002);
            photoResolution = deviceInfo.params.get(1002);
            wdr = deviceInfo.params.get(2004);
            timestamp = deviceInfo.params.get(2008);
            gsensor = deviceInfo.params.get(2011);
            loopingVideo = deviceInfo.params.get(2003);
            moveObserve = deviceInfo.params.get(2006);
            adas = deviceInfo.params.get(9001);
            voice = deviceInfo.params.get(8084);
            autoEventVideo = deviceInfo.params.get(8085);
            loadCrossLine();
            parkGsensor = deviceInfo.params.get(8071);
            parkingMode = deviceInfo.params.get(6001);
            detectBattery = deviceInfo.params.get(6002);
            videoEncode = deviceInfo.params.get(8083);
        }
    }

    public static void saveCredentials() {
        DvrStatus.saveWifiCredentials(AppConfig.getPrefsName(), ssid, ssidPassword);
    }

    /** A camera network was saved on a successful connect and is still configured. */
    public static boolean isAvailable() {
        // loadSavedNetworkId also forgets a stored id that Wi-Fi no longer knows, so this check
        // can clear the stored value.
        return loadSavedNetworkId() >= 0;
    }

    /** The camera's Wi-Fi name, as found when it was connected. */
    public static String getDeviceName() {
        return ssid;
    }

    public static boolean isConnected() {
        return connectionState == DvrStatus.ConnectionState.CONNECTED;
    }

    public static boolean isConnecting() {
        return connectionState == DvrStatus.ConnectionState.CONNECTING;
    }

    public static boolean isDisconnecting() {
        return connectionState == DvrStatus.ConnectionState.DISCONNECTING;
    }

    public static boolean isDisconnected() {
        return connectionState == DvrStatus.ConnectionState.DISCONNECTED;
    }

    /**
     * Any HTTP response, even an error status, counts as reachable; only an IOException, such as a
     * refused connection or the 5-second connect timeout, gives false. It blocks, so keep it off
     * the main thread.
     */
    public static boolean checkHttpReachable() {
        try {
            URL url = new URL(httpBaseUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public static boolean isModeOne() {
        return connectionMode == 1;
    }

    public static boolean isModeZero() {
        return connectionMode == 0;
    }

    public static boolean isModeTwo() {
        return connectionMode == 2;
    }

    /**
     * Defaults to RTSP until detectStreamProtocol has stored a choice.
     */
    public static boolean isRtspStreamEnabled() {
        SharedPreferences sp = AppHolder.getApplication().getSharedPreferences(AppConfig.getPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("is_rtsp_stream", true);
    }

    public static boolean hasChannels() {
        return channelCount > 0;
    }

    /**
     * Returns whether the new count is positive, so 0 gives false and 2 gives true.
     */
    public static boolean setChannelCount(int channelCount) {
        DeviceConnector.channelCount = channelCount;
        return hasChannels();
    }

    /**
     * Only opens and closes a TCP connection, with no RTSP exchange; it blocks for up to 5
     * seconds.
     */
    public static boolean checkRtspPortReachable() {
        try {
            Socket socket = new Socket();
            // Always probes port 554.
            socket.connect(new InetSocketAddress(dvrIp, 554), 5000);
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stored per preferences name under the "local_setting_" prefix; the default of "1" makes
     * isCrossLineOn true until a value is saved.
     */
    public static void loadCrossLine() {
        crossLine = AppHolder.getApplication().getSharedPreferences("local_setting_" + AppConfig.getPrefsName(), Context.MODE_PRIVATE).getString("cross_line", "1");
    }

    /**
     * A stored id that Wi-Fi no longer has configured is overwritten with -1, so it is forgotten.
     * For example, if stored id 7 was removed from the phone, this writes -1 and returns -1.
     */
    public static int loadSavedNetworkId() {
        int savedId = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE).getInt("SP_NETWORK_ID", -1);
        if (WifiHelper.getInstance().isNetworkConfigured(savedId)) return savedId;
        saveNetworkId(-1);
        return -1;
    }


    /**
     * A failed check ends the whole session through disconnect, which unregisters the listener,
     * cancels the timers and sets DISCONNECTED.
     */
    public static void onCheckApiFailed() {
        DvrStatus.log(getStr(R.string.connecting_dvr_failed));
        Log.d("DeviceKit", "onCheckAPIFailed");
        disconnect();
    }

    /**
     * Runs on the check thread. The stream protocol is settled before CONNECTED is announced, so
     * listeners that build streamUrl see the final choice. If neither port answers, the result is
     * ignored and the stored preference is left as it was.
     */
    public static void onCheckApiSucceeded() {
        DvrStatus.log(getStr(R.string.connecting_dvr_succeed));

        Log.d("DeviceKit", "onCheckAPISucceeded");
        detectStreamProtocol();
        // Saved before the state change, so onWiFiChanged compares later network changes against
        // the network this session used.
        saveCurrentNetworkId();
        setConnectionState(DvrStatus.ConnectionState.CONNECTED); //通知已连接

        DvrStatus.getInstance().onDeviceConnected();

        startPolling();

        // The preference file name appends DefaultConfig.netBridgeKey; when the flag is on,
        // handler must already exist or the post below throws.
        SharedPreferences sp = AppHolder.getApplication().getSharedPreferences("net_bridge_" + DefaultConfig.netBridgeKey, Context.MODE_PRIVATE);
        boolean bridgeEnabled = sp.getBoolean("enable_net_bridge", DefaultConfig.netBridgeDefault);
        if (bridgeEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 1000);
        }
    }

    /**
     * Calling this again while polling is a no-op; each event the poll reports goes to
     * EventDispatcher.
     */
    public static void startPolling() {
        if (pollTask == null) {
            pollTask = new PollTask(new PollTask.Listener() {
                @Override
                public void onEvent(int event) {
                    EventDispatcher.dispatch(event);
                }
            });
            pollTask.start();
        }
    }

    /**
     * Clearing the field lets the next startPolling create a fresh task.
     */
    public static void stopPolling() {
        if (pollTask != null) {
            pollTask.stop();
            pollTask = null;
        }
    }

    /**
     * While Wi-Fi is up, this guards a connected session and completes a pending saved-network
     * join. When Wi-Fi drops during a join with a timeout pending, it does nothing, and the
     * timeout decides.
     */
    public static void onWiFiChanged() {
        if (WifiHelper.getInstance().isWifiConnected()) {
            DvrStatus.log(getStr(R.string.wifi_changed_connected));
            // Compares network ids, not SSIDs, so re-joining the same configured network counts as
            // the same.
            boolean isSameNetwork = savedNetworkId == WifiHelper.getInstance().getCurrentNetworkId();
            if (isConnected()) {

                if (!isSameNetwork) {
                    Log.d("DeviceKit", "This is from Wi-Fi reconnect, but the SSID is changed, so disconnect NOW!");
                    disconnect();
                    return;
                }

                Log.d("DeviceKit", "Wi-Fi is connect NOW, try remove delay disable action");
                stopDelayDisConnect();
                return;
            }

            boolean hasTimeout = hasWifiTimeout();
            DvrStatus.log(getFormattedString(R.string.wifi_changed_connected_ext, isSameNetwork, hasTimeout));

            // Finishes the connect only when connectSavedWifi is waiting (timeout set) and the
            // saved network came up. Another network during the wait is logged and ignored until
            // the 20 s timeout disconnects.
            if (isSameNetwork && hasTimeout) {
                cancelWifiTimeout();
                handleWifiConnected();
            }

        } else {
            DvrStatus.log(getStr(R.string.wifi_changed_disconnected));
            // A connected session gets 10 seconds to regain Wi-Fi before it is dropped; any other
            // state disconnects at once.
            if (!hasWifiTimeout()) {
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false >> disConnect");
                //延时断开
                if (isConnected()) {
                    startDelayDisConnect(10000);
                    return;
                }
                disconnect();
            }
        }
    }

    /**
     * Uses the Wi-Fi gateway address as the device address, falling back to the default when none
     * is known. A differing address is only logged; the check still runs against it.
     */
    public static void handleWifiConnected() {
        DvrStatus.setDeviceIp(DefaultConfig.defaultIp);
        String connectedDvrIp = WifiHelper.getInstance().getGatewayIp();
        dvrIp = connectedDvrIp != null ? connectedDvrIp : DefaultConfig.defaultIp;
        DvrStatus.log(getStr(R.string.dvr_current_ip) + dvrIp);
        if (!dvrIp.equals(DefaultConfig.defaultIp)) {
            DvrStatus.log(getStr(R.string.ip_not_mtched));
        }
        startDeviceCheck();
    }

    /**
     * Connect and disconnect events both go through onWiFiChanged; turning Wi-Fi off disconnects
     * at once, and turning it on is only logged.
     */
    public static void registerWifiListener() {
        mWiFiMonitor = WifiMonitor.getInstance();
        mWiFiMonitor.setListener(new WifiMonitor.WifiStateListener() {

            @Override
            public void onDisconnected() {
                Log.d("DeviceKit", "onWiFiDisconnected");
                onWiFiChanged();
            }

            @Override
            public void onDisabled() {
                Log.d("DeviceKit", "onWiFiDisable");
                disconnect();
            }

            @Override
            public void onEnabled() {
                Log.d("DeviceKit", "onWifiEnable");
            }

            @Override
            public void onConnected() {
                Log.d("DeviceKit", "onWiFiConnected");
                onWiFiChanged();
            }
        });
        mWiFiMonitor.register();

    }

    /**
     * Nulling the field keeps a second disconnect from unregistering twice.
     */
    public static void unregisterWifiListener() {
        if (mWiFiMonitor != null) {
            mWiFiMonitor.unregister();
            mWiFiMonitor = null;
        }
    }


    //启动Wi-Fi连接超时
    public static synchronized void startWifiTimeout() {
        cancelWifiTimeout();
        mWifiTimeOut = new Runnable() {
            @Override
            public void run() {
                DvrStatus.log(getResString(R.string.auto_connect_wifi_timeout));
                DvrStatus.showMessage(getResString(R.string.wifi_outof_range));

                disconnect();
            }
        };
        handler.postDelayed(mWifiTimeOut, 20000);
    }

    //停掉Wi-Fi超时操作
    public static synchronized void cancelWifiTimeout() {
        if (mWifiTimeOut != null) {
            handler.removeCallbacks(mWifiTimeOut);
            mWifiTimeOut = null;
        }
    }

    //延迟断开
    public static synchronized void startDelayDisConnect(long ms) {
        stopDelayDisConnect();
        Log.d("DeviceKit", "startDelayDisConnect");
        mDelayRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("DeviceKit", "startDelayDisConnect timeout, Now disconnect");
                disconnect();
            }
        };
        handler.postDelayed(mDelayRunnable, ms);
    }

    //停掉延迟断开
    public static synchronized void stopDelayDisConnect() {
        if (mDelayRunnable != null) {
            Log.d("DeviceKit", "stopDelayDisConnect");
            handler.removeCallbacks(mDelayRunnable);
            mDelayRunnable = null;
        }
    }


    /**
     * Notifies DvrStatus on every call, even when the state does not change.
     */
    public static synchronized void setConnectionState(DvrStatus.ConnectionState state) {
        Log.d("DeviceKit", "setState:" + state);
        connectionState = state;
        DvrStatus.onStateChanged(state);
    }


    //判断设置当前播放地址是rtsp还是http
    public static boolean detectStreamProtocol() {
        SharedPreferences sp;
        boolean isRtspReachable;

        sp = AppHolder.getApplication().getSharedPreferences(AppConfig.getPrefsName(), Context.MODE_PRIVATE);

        //如果之前保存的是RTSP，但是RTSP地址不可用，切换成http
        if (sp.getBoolean("is_rtsp_stream", true)) {

            if (checkRtspPortReachable()) {
                isRtspReachable = true;
            } else if (checkHttpReachable()) {
                isRtspReachable = false;
            } else {
                return false;
            }

        } else {
            //如果当前是http的，但是http不可用，切换成RTSP播放地址。
            if (checkHttpReachable()) {
                isRtspReachable = false;
            } else if (checkRtspPortReachable()) {
                isRtspReachable = true;
            } else {
                return false;
            }
        }

        sp.edit().putBoolean("is_rtsp_stream", isRtspReachable).apply();
        return true;
    }

    public static String getResString(int id) {
        return AppHolder.getApplication().getString(id);
    }

    //判断设备Wi-Fi是否匹配
    public static synchronized void startDeviceCheck() {
        if (checkThread != null) {
            return;
        }
        DvrStatus.log(getStr(R.string.checking_device));

        checkThread = new Thread() {
            @Override
            public void run() {
                CheckResult checkResult;

                DvrStatus.log(getResString(R.string.bind_wifi) + WifiHelper.getInstance().getBoundNetwork());

                // Every protocol call below blocks on the network, which is why they run on this
                // thread.
                checkResult = ProtocolHelper.checkDevice(CommandFactory.newRequest());


                DvrStatus.log(getResString(R.string.connect_wifi_is_dvr) + getResString(
                        checkResult.isDvr() ? R.string.is_dvr_yes
                                : R.string.is_dvr_no));


                DvrStatus.log(getResString(R.string.checking_command_result) + checkResult.message);


                // Both flags must hold; a device that answers but reports failure takes the
                // failure branch.
                if (checkResult.isDvr() && checkResult.isSuccess()) {

                    DvrStatus.log(getResString(R.string.checking_command_ok));

                    netBridgeEnabled = false;

                    ZeroWidthChecker result = ProtocolHelper.queryBridgeState(CommandFactory.newTypedRequest(ZeroWidthChecker.class));
                    if (result != null) {
                        netBridgeEnabled = result.containsHiddenChar;
                    }
                    // The firmware version is read from the returned parameter's value field.
                    DeviceParam param = ProtocolHelper.queryDeviceParam(CommandFactory.newTypedRequest(DeviceParam.class));
                    firmwareVersion = param.value;

                    multiChannel = false;
                    // More than one channel marks the device as multi-channel; exactly one leaves
                    // multiChannel false.
                    if (ProtocolHelper.queryChannelInfo(CommandFactory.newRequest()).channelCount > 1) {
                        multiChannel = true;
                    }

                    // The setup and start requests are sent before the network-info query, and
                    // their results are not checked.
                    ProtocolHelper.sendSetupRequest(CommandFactory.newRequest());
                    ProtocolHelper.sendStartRequest(CommandFactory.newRequest());

                    ssid = WifiHelper.getInstance().getCurrentSsid();

                    NetworkInfo networkInfo = ProtocolHelper.queryNetworkInfo(CommandFactory.newTypedRequest(NetworkInfo.class));
                    // The phone's current SSID is preferred; the device-reported SSID is used only
                    // when that is empty.
                    ssid = TextUtils.isEmpty(ssid) ? networkInfo.ssid : ssid;

                    ssidPassword = networkInfo.password;

                    settingsStatus = DvrStatus.SettingsStatus.SETTINGS_STATUS_ING;
                    deviceInfo = ProtocolHelper.queryDeviceInfo(CommandFactory.newTypedRequest(DeviceInfo.class));
                    // Only a successful query loads the settings and attaches the command result;
                    // otherwise the fields keep their earlier values and the status becomes ERROR.
                    if (deviceInfo.isSuccess()) {

                        reloadDeviceInfo();

                        CommandResult commandResult = ProtocolHelper.queryCommandResult(CommandFactory.newTypedRequest(CommandResult.class));
                        DvrStatus.log(getResString(R.string.command_3031_result) + commandResult.getText());
                        deviceInfo.commandData = commandResult.data;
                        settingsStatus = DvrStatus.SettingsStatus.SETTINGS_STATUS_DONE;
                    } else {
                        settingsStatus = DvrStatus.SettingsStatus.SETTINGS_STATUS_ERROR;
                    }


                    // Taken from the initial check result, not from the channel query above.
                    channelCount = checkResult.channelCount;
                    // Runs onCheckApiSucceeded on the check thread, not the handler thread. The
                    // blocking probes in detectStreamProtocol therefore stay off the caller's
                    // thread. A disconnect while the check ran (Wi-Fi off, a timeout, the user)
                    // has ended the session, and it stays ended.
                    if (isConnecting()) {
                        notifyConnected();
                    }
                } else {

                    //检查失败
                    DvrStatus.log(getStringWithArgs(R.string.connect_error, new Object[]{checkResult.message}));

                    // The not-device message appears only when the network is not the device; a
                    // device that rejects the command just fails quietly.
                    if (!checkResult.isDvr()) {
                        DvrStatus.showMessage(getResString(R.string.not_dvr_wifi));
                    }

                    notifyConnectFailed();
                }

                // Cleared last, so a new startDeviceCheck is possible only after this run finishes
                // its success or failure handling.
                setCheckThread(null);
            }
        };
        checkThread.start();
    }

    public static String getStringWithArgs(int id, Object[] args) {
        return getFormattedString(id, args);
    }

    public static boolean isCrossLineOn() {
        return crossLine != null && crossLine.equals("1");
    }

    public static boolean isAutoEventVideoOn() {
        return autoEventVideo != null && autoEventVideo.equals("1");
    }

    public static String streamUrl() {
        return isRtspStreamEnabled() ? rtspUrl() : httpBaseUrl();
    }

    /**
     * Increments before taking the modulo, so the first call returns "1", and the call after "5"
     * computes 6 % 6 = 0 and returns "0".
     */
    public static String nextChannelId() {
        return channelIds[channelIndex = ++channelIndex % channelIds.length];
    }

    public static void reloadDeviceInfo() {
        loadDeviceInfo();
    }

    public static void notifyConnected() {
        onCheckApiSucceeded();
    }

    public static void notifyConnectFailed() {
        onCheckApiFailed();
    }

    /**
     * Returns the value just stored, so callers can assign and test in one step.
     */
    public static Thread setCheckThread(Thread _checkThread) {
        checkThread = _checkThread;
        return checkThread;
    }


    /**
     * CONNECTING is set first: the check thread completes only while that state holds, and
     * disconnect only announces DISCONNECTED from CONNECTING or CONNECTED.
     */
    public static void connect() {
        setConnectionState(DvrStatus.ConnectionState.CONNECTING);
        registerWifiListener();
        connectOnWifiState();
    }

    public static void connectOnWifiState() {
        // Clears the log shown for the previous attempt before writing this one's steps.
        DvrStatus.clearLog();
        DvrStatus.log(getStr(R.string.checking_wifi));
        if (WifiHelper.getInstance().isWifiConnected()) {
            DvrStatus.log(getStr(R.string.wifi_status_connected));
            handleWifiConnected();
        } else {
            DvrStatus.log(getStr(R.string.wifi_status_disconnected));
            connectSavedWifi();
        }
    }

    /**
     * The timeout starts before connectNetwork, so the Wi-Fi event for the saved network finds
     * hasWifiTimeout true. The 100 ms sleep blocks the calling thread after dropping the current
     * network.
     */
    public static void connectSavedWifi() {

        DvrStatus.log(getStr(R.string.try_connecting_saved_wifi));
        DvrStatus.isAdvancedConnect();

        Log.d("DeviceKit", "connectSavedWifi");
        cancelWifiTimeout();
        savedNetworkId = loadSavedNetworkId();
        // -1 is the "none" value; Android numbers networks from 0.
        if (savedNetworkId >= 0) {
            DvrStatus.log(getStr(R.string.saved_wifi_ssid) + WifiHelper.getInstance().getSsidOf(savedNetworkId));
            WifiHelper.getInstance().disconnect();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startWifiTimeout();
            // A false result from starting the join ends the session at once, and the timeout is
            // cancelled inside disconnect.
            if (WifiHelper.getInstance().connectNetwork(savedNetworkId)) {
                DvrStatus.log(getStr(R.string.connecting_to_saved_wifi_start));
            } else {
                DvrStatus.log(getStr(R.string.connecting_to_saved_wifi_failed));
                disconnect();
            }


        } else {
            DvrStatus.log(getStr(R.string.no_saved_wifi));
            DvrStatus.showMessage(getStr(R.string.connect_dvr_wifi_first));
            disconnect();
        }
    }

    /**
     * Can be called repeatedly; only the first call from CONNECTING or CONNECTED changes state,
     * and the later calls just repeat the cleanup.
     */
    public static void disconnect() {
        DvrStatus.log(getStr(R.string.disconnecting_dvr));
        DvrStatus.getInstance().onDeviceDisconnecting();

        stopPolling();
        // Prints the current call stack to the log, to show who asked for the disconnect, without
        // interrupting it.
        try {
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();
        }

        unregisterWifiListener();
        cancelWifiTimeout();
        stopDelayDisConnect();
        disableSavedWifi();

        if (isConnected() || isConnecting()) {
            setConnectionState(DvrStatus.ConnectionState.DISCONNECTED);
        }
        // Releases the process's network binding last, after the saved network has been handled.
        WifiHelper.getInstance().unbindNetwork();
    }

    /**
     * Acts only in advanced-connect mode: it disconnects Wi-Fi and disables the saved network; if
     * disabling fails, a local broadcast tells listeners.
     */
    public static void disableSavedWifi() {
        if (!DvrStatus.isAdvancedConnect()) {
            Log.d("DeviceKit", "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }

        int id = loadSavedNetworkId();
        if (id >= 0) {
            WifiHelper.getInstance().disconnect();
            if (!WifiHelper.getInstance().disableNetwork(id)) {
                LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(new Intent("com.example.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            }
        }
    }

    public static String httpBaseUrl() {
        // Fixed port 8192.
        return "http://" + dvrIp + ":8192";
    }

    public static String getStr(int resId) {
        return AppHolder.getApplication().getString(resId);
    }

    /**
     * getStringWithArgs passes its Object[] straight into this varargs call, so each element
     * becomes its own format argument.
     */
    public static String getFormattedString(int resId, Object... objects) {
        return AppHolder.getApplication().getString(resId, objects);
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper and throws if that
     * thread has none.
     */
    public static void createHandler() {
        handler = new Handler();
    }

    /**
     * A null value is ignored, and the field is never updated here; callers set crossLine
     * themselves.
     */
    public static void saveCrossLine(String crossLine) {
        SharedPreferences sp = AppHolder.getApplication().getSharedPreferences("local_setting_" + AppConfig.getPrefsName(), Context.MODE_PRIVATE);
        if (crossLine != null) {
            sp.edit().putString("cross_line", crossLine).apply();
        }
    }

    /**
     * Records the network the phone is on now, both in memory and in preferences, so isAvailable
     * and connectSavedWifi can find it later.
     */
    public static void saveCurrentNetworkId() {
        savedNetworkId = WifiHelper.getInstance().getCurrentNetworkId();
        saveNetworkId(savedNetworkId);
    }

    public static void saveNetworkId(int networkId) {
        AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE).edit().putInt("SP_NETWORK_ID", networkId).apply();
    }

}
