package app.config;

/**
 * Defaults of this camera family.
 */
public class DefaultConfig {
    /** Names this camera family; also the suffix of its net-bridge prefs file. */
    public static String identifier = "dcdz";
    public static boolean featureEnabled = true;
    /** The camera's address when the Wi-Fi gateway is not known. */
    public static String defaultIp = "192.168.1.254";
    public static String netBridgeKey = identifier;
    /** As ConnectActivity shows it for a camera that supports the bridge. */
    public static boolean netBridgeDefault = true;
}
