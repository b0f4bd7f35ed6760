package dvr.kit.device.core.common;

/**
 * The app's own configured identifier (set by the Application at start) and the prefs file named
 * after it.
 */
public class AppConfig {

    private static String code;

    public static void setCode(String value) {
        code = value;
    }

    public static String getCode() {
        return code;
    }

    public static String getPrefsName() {
        return "dvr_" + code;
    }
}
