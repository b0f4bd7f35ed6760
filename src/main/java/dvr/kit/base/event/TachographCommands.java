package dvr.kit.base.event;

/**
 * Names of the events the app reports through TachographSender.
 */
public class TachographCommands {
    public static final String T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL = "wifi_tachograph_download_cancel";
    public static final String CLEAR_CACHE = "clear_cache";
    public static final String WIFI_TACHOGRAPH_LINK = "wifi_tachograph_link";
}
