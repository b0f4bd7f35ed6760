/*
 * Turns Wi-Fi broadcasts into four listener calls. State broadcasts become onEnabled or
 * onDisabled, and connectivity broadcasts are reduced to a change in the current Wi-Fi network id,
 * which is tracked in networkId. register must run before any event is heard and records the
 * starting network. unregister releases the receiver so that register can add it again.
 */
package app.kit.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import common.util.AppHolder;

/**
 * Tells its listener when Wi-Fi is turned on or off and when its link comes or goes; registered on
 * the Application.
 */
public class WifiMonitor extends BroadcastReceiver {

    public interface WifiStateListener {
        void onDisconnected();

        void onDisabled();

        void onEnabled();

        void onConnected();
    }

    private static final WifiMonitor instance = new WifiMonitor();

    private WifiStateListener listener;
    private Context registeredOn;
    /** The network the phone is on, NONE while it is on none. */
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * NONE is Integer.MIN_VALUE rather than -1, so it stays apart from the -1 that
     * getCurrentNetworkId returns when there is no connection info.
     */
    private int networkId;

    public static WifiMonitor getInstance() {
        return instance;
    }

    public void setListener(WifiStateListener listener) {
        this.listener = listener;
    }

    public void register() {
        // A second call for the same Application returns early, so the receiver is not registered
        // twice there.
        if (registeredOn == AppHolder.getApplication()) {
            return;
        }
        // Only changes from here on are told.
        networkId = currentNetwork();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registeredOn = AppHolder.getApplication();
        registeredOn.registerReceiver(this, filter);
    }

    public void unregister() {
        if (registeredOn != null) {
            registeredOn.unregisterReceiver(this);
            registeredOn = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read into a local so the null check and the call use the same listener, even if
        // setListener runs in between.
        WifiStateListener l = listener;
        if (l == null) {
            return;
        }
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Enabling, disabling and unknown states are ignored.
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                l.onEnabled();
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                l.onDisabled();
            }
        } else {
            int now = currentNetwork();
            // Repeated broadcasts for the same network change nothing. Going from network 5 to 7
            // gives onConnected with no onDisconnected before it, and going from 7 to NONE gives
            // onDisconnected.
            if (now != networkId) {
                networkId = now;
                if (now != NONE) {
                    l.onConnected();
                } else {
                    l.onDisconnected();
                }
            }
        }
    }

    private static int currentNetwork() {
        WifiHelper wifi = WifiHelper.getInstance();
        return wifi.isWifiConnected() ? wifi.getCurrentNetworkId() : NONE;
    }
}
