package dvr.kit.base.util;

/**
 * Process-wide settings applied when the home screen opens.
 */
public class SystemUtils {

    /**
     * The camera is reached over a Wi-Fi link that drops whenever the phone changes network; a
     * pooled keep-alive connection would be reused after such a drop, so HTTP calls open a fresh
     * connection each time.
     */
    public static void applySystemSettings() {
        System.setProperty("http.keepAlive", "false");
    }
}
