/*
 * Answers the connection's questions about the phone's Wi-Fi by asking Android's Wi-Fi and
 * connectivity services again on every call through the application context, so nothing is cached
 * between calls. Saved networks are looked up by id through findConfigured. SSIDs from both the
 * live connection and saved configurations pass through unquote. The process binding is set with
 * rebindNetwork and cleared with unbindNetwork.
 */
package app.kit.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import common.util.AppHolder;
import dvr.kit.device.core.common.DvrStatus;

import java.util.List;

/**
 * The phone's Wi-Fi as the connection needs it, over Android's Wi-Fi and connectivity services.
 */
public class WifiHelper {

    private static final WifiHelper instance = new WifiHelper();

    public static WifiHelper getInstance() {
        return instance;
    }

    private WifiManager wifi() {
        return (WifiManager) AppHolder.getContext().getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) AppHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifi().isWifiEnabled();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Wi-Fi NetworkInfo counts as not connected.
        return info != null && info.isConnected();
    }

    /** The current network's name without quotes (Android may answer "<unknown ssid>"). */
    public String getCurrentSsid() {
        WifiInfo info = wifi().getConnectionInfo();
        return info == null ? null : unquote(info.getSSID());
    }

    public int getCurrentNetworkId() {
        WifiInfo info = wifi().getConnectionInfo();
        // -1 when Android gives no connection info.
        return info == null ? -1 : info.getNetworkId();
    }

    /** The Wi-Fi gateway, which is the camera on its own network; null when not known. */
    public String getGatewayIp() {
        DhcpInfo dhcp = wifi().getDhcpInfo();
        // A zero gateway means DHCP has not supplied one, so the caller falls back to another
        // address.
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        // The int holds the address low byte first, so each octet is taken by shifting and
        // masking: 0x0101A8C0 gives C0, A8, 01, 01, that is 192.168.1.1.
        int g = dhcp.gateway;
        return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >>> 24) & 0xff);
    }

    public boolean isNetworkConfigured(int networkId) {
        return findConfigured(networkId) != null;
    }

    public String getSsidOf(int networkId) {
        WifiConfiguration config = findConfigured(networkId);
        return config == null ? null : unquote(config.SSID);
    }

    public boolean connectNetwork(int networkId) {
        return wifi().enableNetwork(networkId, true);
    }

    public boolean disableNetwork(int networkId) {
        return wifi().disableNetwork(networkId);
    }

    public void disconnect() {
        wifi().disconnect();
    }

    public Network getBoundNetwork() {
        return connectivity().getBoundNetworkForProcess();
    }

    /** Binds the app's traffic to the Wi-Fi network again. */
    public boolean rebindNetwork() {
        ConnectivityManager cm = connectivity();
        // The first network of type Wi-Fi gets the binding, and the loop stops there; false when
        // no Wi-Fi network is found.
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return cm.bindProcessToNetwork(network);
            }
        }
        return false;
    }

    public void unbindNetwork() {
        connectivity().bindProcessToNetwork(null);
    }

    /** The password saved for the current network when the camera was connected on it. */
    public String getPassword() {
        return DvrStatus.getSavedWifiPassword(getCurrentSsid());
    }

    private WifiConfiguration findConfigured(int networkId) {
        List<WifiConfiguration> configs = wifi().getConfiguredNetworks();
        // A null list of saved networks is treated as no match.
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }
        return null;
    }

    private static String unquote(String ssid) {
        // The length check keeps a single quote character, which both starts and ends with a
        // quote, from reaching substring with an end before its start.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
