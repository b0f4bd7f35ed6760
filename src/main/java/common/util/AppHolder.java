package common.util;

import android.app.Application;
import android.content.Context;

/**
 * Holds the running Application, set once by it at start, for code that has no Context of its own.
 */
public class AppHolder {

    private static Application application;

    public static void set(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }
}
