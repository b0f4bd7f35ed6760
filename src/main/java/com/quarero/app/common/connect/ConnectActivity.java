/*
 * Screen where the user links the phone to the recorder over Wi-Fi. onCreate loads a per-device
 * net bridge preference and hides that option when unsupported. It then jumps straight to playback
 * if already connected, or leaves if the device is busy. Otherwise it registers a Wi-Fi receiver
 * that keeps the SSID label current and turns auto-connect off. clickConnect launches
 * ConnectingActivity with request code 1 when Wi-Fi is usable, or else offers the system Wi-Fi
 * settings. A RESULT_OK for code 1, with the device actually connected, leads to proceedToPlay,
 * which finishes this screen.
 */
package com.quarero.app.common.connect;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.quarero.app.common.play.PlayActivity;
import com.quarero.dcdz.R;

import dvr.kit.base.event.TachographCommands;
import dvr.kit.base.event.report.TachographSender;
import app.kit.base.util.WifiHelper;
import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;

public class ConnectActivity extends BaseActivity {
    public BroadcastReceiver wifiReceiver;
    public TextView ssidText;
    public SwitchCompat netBridgeSwitch;
    public SharedPreferences prefs;

    /**
     * Wrapped in runOnUiThread so any thread may call it. On the main thread the body runs at
     * once.
     */
    public final void updateSsid() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text;
                if(WifiHelper.getInstance().isWifiConnected()) {
                    text = WifiHelper.getInstance().getCurrentSsid();
                    // An empty name, "0x" or "<unknown ssid>" counts as no usable name, so the
                    // generic connected text is shown instead.
                    if(TextUtils.isEmpty(text) || "0x".equals(text) || "<unknown ssid>".equals(text)) {
                        text = getString(R.string.wifi_connected);
                    }
                }
                else {
                    text = getString(R.string.wifi_not_connected);
                }
                ssidText.setText(text);
            }
        });
    }

    public final boolean isNetBridgeEnabled() {
        // With no stored value, the default is whether the device supports net bridge. Because the
        // prefs file is named per device id, each recorder keeps its own setting.
        return prefs.getBoolean("enable_net_bridge", DvrStatus.getInstance().isNetBridgeSupported());
    }

    public final void setNetBridgeEnabled(boolean value) {
        // apply() writes asynchronously and does not report failure.
        prefs.edit().putBoolean("enable_net_bridge", value).apply();
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickConnect(View view) {
        // The command is sent on every tap, before any Wi-Fi check.
        TachographSender.send(TachographCommands.WIFI_TACHOGRAPH_LINK);

        // Wi-Fi off leads to the dialog. Wi-Fi on and connected connects directly. Wi-Fi on but
        // unconnected, with a previous recorder known, shows a toast and connects. Every other
        // case also falls through to the dialog.
        if(WifiHelper.getInstance().isWifiEnabled()) {
            if(WifiHelper.getInstance().isWifiConnected()) {
                startConnecting();
                return;
            }

            if(DvrStatus.hasPreviousDvr()) {
                Toast.makeText(this, R.string.try_to_connect_previous_dvr, Toast.LENGTH_SHORT).show();
                startConnecting();
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wifi_not_connected);
        builder.setMessage(R.string.connect_dir_wifi_first_via_sys);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openWifiSettings();
            }
        });
        builder.show();
    }

    public void clickWifiSetting(View view) {
        openWifiSettings();
    }
    
    public void clickAdvance(View view) {

    }
    public void clickHelp(View view) {
        // The dialog uses the connectIntro style and the connect_readme layout, with its window
        // attributes changed before show().
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.connectIntro);
        builder.setView(R.layout.connect_readme);
        Dialog dialog = builder.create();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
    }

    public final void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK opens the system Wi-Fi settings in their own task rather than stacking them on
        // this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void clickNetBridgeDes(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.note);
        builder.setMessage(R.string.net_bridge_des);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // Not cancelable, so Back and outside taps do nothing. Only the got-it button closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public final void startConnecting() {
        // Request code 1 is the one onActivityResult matches.
        startActivityForResult(new Intent(this, ConnectingActivity.class), 1);
    }

    public final void proceedToPlay() {
        // A pending play request takes precedence over the default PlayActivity. Either way this
        // screen finishes, so Back does not return to it.
        if(DvrStatus.getInstance().hasPendingPlay()) {
            DvrStatus.getInstance().openPendingPlay(this);
        }
        else {
            startActivity(new Intent(this, PlayActivity.class));
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All three conditions must hold. A cancelled or failed connection leaves the user on this
        // screen.
        if(requestCode == 1 && resultCode == RESULT_OK && DvrStatus.getInstance().isConnected()) {
            proceedToPlay();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithColor(R.layout.activity_connect, 0xFF0B1820);
        ssidText = (TextView)findViewById(R.id.ssid);
        // Prefs must load before the switch below reads them. The file name includes the device
        // id, for example "net_bridge_" followed by that id.
        prefs = getSharedPreferences("net_bridge_" + DvrStatus.getInstance().getDeviceId(), MODE_PRIVATE);

        netBridgeSwitch = (SwitchCompat)findViewById(R.id.btn_toggle_netbridge);
        // The checked state is set before the listener is attached, so the initial value is not
        // written back.
        netBridgeSwitch.setChecked(isNetBridgeEnabled());
        netBridgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNetBridgeEnabled(isChecked);
            }
        });

        // On API levels below 21 or on unsupported devices, the row is hidden and the stored value
        // is forced to false, so an earlier true does not linger.
        if(Build.VERSION.SDK_INT < 21 || !DvrStatus.getInstance().isNetBridgeSupported()) {
            findViewById(R.id.ll_netbridge).setVisibility(View.GONE);
            // 清除之前的配置
            setNetBridgeEnabled(false);
        }

        // These early returns skip the receiver registration, which leaves wifiReceiver null for
        // onDestroy.
        if (DvrStatus.getInstance().isConnected()) {
            proceedToPlay();
            return;
        }
        if (DvrStatus.getInstance().isBusy()) {
            Toast.makeText(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSsid();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);

        // Auto-connect is switched off only on the path where this screen stays open.
        DvrStatus.setAutoConnect(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Early-return paths never registered the receiver. Clearing the field afterwards prevents
        // a second unregister.
        if(wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is refreshed each time the screen returns, including changes made in the
        // system Wi-Fi settings.
        updateSsid();
    }
}
