/*
 * Prepares each connection test. startCamera returns the connector's and status object's static
 * fields to idle values and starts the shared camera server on a fresh temp folder. setWifi shapes
 * the Wi-Fi and connectivity shadows for being on or off the camera's network, and await spins the
 * main looper while answers arrive from other threads. connect brings a test to the connected
 * state and cleanUp stops heartbeat, polling and the Wi-Fi listener afterwards.
 */
package app.device.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import base.net.protocol.HeartbeatScheduler;
import dashcam.DashcamServer;
import dvr.kit.device.core.common.DvrStatus;

/**
 * Test rig of the connection tests: the camera stand-in on loopback and the phone's Wi-Fi shadows
 * with the gateway (the camera's address) at 127.0.0.1.
 */
public class CameraRig {

    public static DashcamServer startCamera() throws Exception {
        // The connector keeps its state in static fields that outlive a test, so each is set back
        // to its idle value after heartbeat and polling have been stopped.
        forgetFileProviderRoots();
        HeartbeatScheduler.stop();
        DeviceConnector.stopPolling();
        DeviceConnector.connectionState = DvrStatus.ConnectionState.IDLE;
        DeviceConnector.checkThread = null;
        DeviceConnector.deviceInfo = null;
        DeviceConnector.channelCount = 0;
        DeviceConnector.connectionMode = -1;
        DeviceConnector.mWifiTimeOut = null;
        DeviceConnector.mDelayRunnable = null;
        DvrStatus.clearLog();
        DvrStatus.getInstance().showDebugInfo = false;
        return DashcamServer.startShared(Files.createTempDirectory("cam").toFile());
    }

    /** FileProvider keeps the roots of its first use; each test has other app folders. */
    public static void forgetFileProviderRoots() throws Exception {
        // The cache is a static map on FileProvider, reached by reflection and emptied so the next
        // use builds its roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The phone on the camera's network (id 0), or on none. */
    public static void setWifi(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = connected ? 0x0100007F : 0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(connected ? DashcamServer.DEFAULT_SSID : "<unknown ssid>");
        // Network id 0 stands for the camera's network; -1 is the platform's value for no network.
        shadowOf(info).setNetworkId(connected ? 0 : -1);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the per-type and the active network info are set, so either lookup sees the same
        // state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
    }

    /** Adds the camera's network to the phone's saved ones. */
    public static int saveCameraNetwork() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID wrapped in double quotes.
        config.SSID = "\"" + DashcamServer.DEFAULT_SSID + "\"";
        int id = wifi.addNetwork(config);
        // The id the shadow assigns is also handed to the connector, so it knows which saved
        // network is the camera's.
        DeviceConnector.saveNetworkId(id);
        return id;
    }

    /** Runs the main looper until the condition holds (the camera answers on other threads). */
    public static boolean await(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Idles the main looper before each check so posted callbacks run, then sleeps 20 ms to
        // let other threads progress; one last check after the deadline catches a change during
        // the final sleep.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** Connects through the app's own facade and waits for the camera's state. */
    public static void connect() throws Exception {
        setWifi(true);
        DvrStatus.getInstance().connect();
        // On timeout the connect log goes into the failure message.
        if (!await(() -> DvrStatus.getInstance().isConnected(), 10000)) {
            throw new AssertionError("not connected:\n" + DvrStatus.getConnectLog());
        }
    }

    public static void cleanUp() {
        DvrStatus.getInstance().showDebugInfo = false;
        HeartbeatScheduler.stop();
        DeviceConnector.stopPolling();
        DeviceConnector.unregisterWifiListener();
    }
}
