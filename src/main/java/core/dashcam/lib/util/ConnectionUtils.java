package core.dashcam.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import common.util.AppHolder;

/**
 * The phone's network as a whole.
 */
public class ConnectionUtils {

    /** The active network reaches the internet (a camera's own Wi-Fi does not). */
    public static boolean isNetworkReady() {
        ConnectivityManager cm = (ConnectivityManager) AppHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
