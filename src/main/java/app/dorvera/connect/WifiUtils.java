/*
 * Helpers for saved Wi-Fi configurations. connectToNetwork looks for the first saved network whose
 * SSID, with quotes stripped, equals ssid and whose BSSID is unset, "any", equal or not required.
 * It then returns whether updateNetwork accepted that configuration, without connecting.
 */
package app.dorvera.connect;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class WifiUtils {

    //更新配置
    public static boolean updateWifiConfig(WifiManager wifiManager, WifiConfiguration wifiConfig) {
        int networkId = wifiManager.updateNetwork(wifiConfig);
        // updateNetwork returns -1 on failure, read here as missing permission.
        if (networkId == -1) {
            Log.d("Connector", "checkPermission, updateNetwork failed, No permission!!!");
            return false;
        }
        return true;
    }

    //查找已保存的匹配网络并检查能否更新其配置
    public static boolean connectToNetwork(WifiManager wifiManager, String ssid, String bssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : configurations) {
            if (wifiConfiguration.SSID == null || !ssid.equals(removeQuotes(wifiConfiguration.SSID))) {
                continue;
            }
            // A null ssid argument throws; a null bssid matches any saved BSSID.
            if (wifiConfiguration.BSSID == null || "any".equals(wifiConfiguration.BSSID) || bssid == null || bssid.equals(wifiConfiguration.BSSID)) {
                return updateWifiConfig(wifiManager, wifiConfiguration);
            }
        }
        return false;
    }

    //去除""
    public static String removeQuotes(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int len = str.length() - 1;
        // Example: the 4-character "ab" wrapped in quotes gives ab; a single quote character is
        // returned unchanged.
        if (len > 0 && str.charAt(0) == '"' && str.charAt(len) == '"') {
            return str.substring(0, len).substring(1);
        }
        return str;
    }
}
