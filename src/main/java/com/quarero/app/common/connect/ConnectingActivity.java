/*
 * Runs the screen shown while the app connects to a DVR and reports the outcome to the caller.
 * onCreate registers a system receiver for Wi-Fi and connectivity changes and a local receiver for
 * DVR state broadcasts. It then starts a delayed connect, unless a playback or a connection is
 * already underway. DVR state changes arrive through handleDrState, which either continues the
 * connected flow or switches the UI to a failed state with retry and log links. Back while busy
 * asks for confirmation, disconnects and returns RESULT_CANCELED, and onDestroy releases both
 * receivers and the help dialog.
 */
package com.quarero.app.common.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.play.PlayActivity;
import com.quarero.dcdz.R;

import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;
import app.dorvera.connect.EventAutoDownloader;
import app.dorvera.connect.WifiUtils;
import core.dashcam.lib.util.ConnectionUtils;
import core.dashcam.lib.util.Prefs;
import app.kit.base.util.WifiHelper;

public class ConnectingActivity extends BaseActivity {

    /**
     * Non-null only while registered with LocalBroadcastManager; registerStateReceiver and
     * unregisterStateReceiver test it to avoid double registration or unregistration.
     */
    public BroadcastReceiver drStateReceiver;
    /**
     * Registered with the system in onCreate and unregistered and nulled in onDestroy.
     */
    public BroadcastReceiver wifiStateReceiver;

    public Button retryButton;
    public ImageView gifView;
    public AlertDialog helpDialog;
    public TextView logLinkText;
    public TextView ssidText;
    /**
     * Loaded once in onCreate; startAnimation and stopAnimation check it for null before use.
     */
    public AnimationDrawable connectAnimation = null;

    /**
     * Reached from onDrConnected only when the DVR reports it is ready to play. With the network
     * ready it finishes with RESULT_OK; otherwise it builds an EventAutoDownloader with this
     * activity and leaves the screen open.
     */
    public final void proceedAfterConnected() {
        if (ConnectionUtils.isNetworkReady()) {
            finishWithSuccess();
        } else {
            new EventAutoDownloader(this);
        }
    }

    /**
     * Only acts in advanced connect mode, rejoining the current SSID with the stored password
     * through WifiUtils. Any exception is printed and swallowed, so onDrConnected always goes on
     * to record the device and finish.
     */
    public final void verifyWifiConnection() {
        try {
            if (DvrStatus.isAdvancedConnect()) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String strWifiName = WifiHelper.getInstance().getCurrentSsid();
                String wifiPassword = WifiHelper.getInstance().getPassword();
                // Fall back to the normal connect type when the DVR network cannot be joined
                if (manager != null && strWifiName != null && wifiPassword != null && !WifiUtils.connectToNetwork(manager, strWifiName, wifiPassword)) {
                    getSharedPreferences("connect_type", Context.MODE_PRIVATE).edit().putBoolean("advance", false).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls the field after dismissing, so showHelpDialog and onDestroy can call this repeatedly
     * without effect.
     */
    public final void dismissHelpDialog() {
        if (this.helpDialog != null) {
            this.helpDialog.dismiss();
            this.helpDialog = null;
        }
    }

    /**
     * Reveals retry and log links, swaps the running animation for the failure image and refreshes
     * the Wi-Fi line.
     */
    public final void showFailedState() {
        this.retryButton.setVisibility(View.VISIBLE);
        this.logLinkText.setVisibility(View.VISIBLE);
        showFailureAnimation();
        updateSsidText();
    }

    /**
     * Hides retry and log, starts the animation and asks DvrStatus to connect after 1000 ms. The
     * outcome arrives later as a broadcast handled by drStateReceiver. The Handler binds to the
     * calling thread's looper; both callers, onCreate and clickRetry, run on the main thread.
     */
    public final void startConnecting() {
        this.retryButton.setVisibility(View.INVISIBLE);
        this.logLinkText.setVisibility(View.INVISIBLE);
        startAnimation();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DvrStatus.getInstance().connect();
            }
        }, 1000);
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickHelp(View view) {
        showHelpDialog();
    }

    public void clickLog(View view) {
        startActivity(new Intent(this, ConnectionLogActivity.class));
    }

    public void clickRetry(View view) {
        startConnecting();
    }

    /**
     * Only gives feedback while the DVR is busy; otherwise the tap does nothing.
     */
    public void clickWifi(View view) {
        if (DvrStatus.getInstance().isBusy()) {
            Toast.makeText(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showIdleAnimation() {
        stopAnimation();
        this.gifView.setImageResource(R.drawable.connect_gif_1);
    }

    public final void showSuccessAnimation() {
        stopAnimation();
        this.gifView.setImageResource(R.drawable.connect_gif_4);
    }

    /**
     * Any state other than the three handled is ignored, so the connecting animation keeps running
     * until a later broadcast. For a rejection, the dialog is shown and the retry controls also
     * appear behind it.
     */
    public final void handleDrState(DvrStatus.ConnectionState state) {
        switch (state) {
            case CONNECTED:
                onDrConnected();
                break;
            case REJECTED_BY_TIMA:
                showRejectedDialog();
                showFailedState();
                break;
            case DISCONNECTED:
                showFailedState();
                break;
            default:
                break;
        }
    }

    public final void showRejectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.note);
        builder.setMessage(R.string.connect_rejected_contact_sealer);
        builder.setPositiveButton(R.string.confirm, null);
        builder.show();
    }

    /**
     * An earlier dialog is dismissed first, so the field holds at most one help dialog at a time.
     */
    public final void showHelpDialog() {
        dismissHelpDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.connectIntro);
        builder.setView(R.layout.connect_readme);
        this.helpDialog = builder.create();
        // Show the help sheet at the bottom, full width
        WindowManager.LayoutParams params = this.helpDialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.helpDialog.show();
    }

    /**
     * Uses the in-process LocalBroadcastManager, so only broadcasts sent inside the app with
     * DvrStatus.ACTION_STATE_CHANGED reach this receiver.
     */
    public final void registerStateReceiver() {
        if (this.drStateReceiver == null) {
            this.drStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DvrStatus.ConnectionState state = DvrStatus.parseState(intent);
                    // Intents that parseState cannot map to a state are dropped.
                    if (state != null) {
                        handleDrState(state);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(DvrStatus.ACTION_STATE_CHANGED);
            LocalBroadcastManager.getInstance(this).registerReceiver(this.drStateReceiver, intentFilter);
        }
    }

    /**
     * The drawable is set before starting, and start is skipped if it is already running, so
     * repeated retries do not restart the frames.
     */
    public final void startAnimation() {
        this.gifView.setImageDrawable(this.connectAnimation);
        if (this.connectAnimation != null && !this.connectAnimation.isRunning()) {
            this.connectAnimation.start();
        }
    }

    /**
     * Called before every static image swap so the frame animation does not keep cycling off
     * screen.
     */
    public final void stopAnimation() {
        if (this.connectAnimation != null && this.connectAnimation.isRunning()) {
            this.connectAnimation.stop();
        }
    }

    public final void showFailureAnimation() {
        stopAnimation();
        this.gifView.setImageResource(R.drawable.connect_gif_fail);
    }

    /**
     * Posted through runOnUiThread so it can be called from any thread. Connected Wi-Fi shows the
     * SSID, but an empty value, "0x" or "<unknown ssid>" is replaced by the generic connected
     * text. Without Wi-Fi, the previous-DVR text appears only when DvrStatus is busy and a
     * previous DVR exists. For example, busy with no previous DVR still gives the not-connected
     * text.
     */
    public final void updateSsidText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text;
                if (WifiHelper.getInstance().isWifiConnected()) {
                    String ssid = WifiHelper.getInstance().getCurrentSsid();
                    if (TextUtils.isEmpty(ssid) || "0x".equals(ssid) || "<unknown ssid>".equals(ssid)) {
                        ssid = getString(R.string.wifi_connected);
                    }
                    text = ssid;
                } else if (!DvrStatus.getInstance().isBusy() || !DvrStatus.hasPreviousDvr()) {
                    text = getString(R.string.wifi_not_connected);
                } else {
                    text = getString(R.string.try_to_connect_previous_dvr);
                }
                ssidText.setText(text);
            }
        });
    }

    /**
     * Not busy means no dialog: the screen finishes without setResult, which Android reports to
     * the caller as RESULT_CANCELED. Cancel in the dialog keeps the connection and the screen.
     */
    @Override
    public void onBackPressed() {
        if (DvrStatus.getInstance().isBusy()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.disconnect_and_exit_note);
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showIdleAnimation();
                    DvrStatus.getInstance().disconnect();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            builder.create().show();
            return;
        }
        showIdleAnimation();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithColor(R.layout.activity_connecting, 0xFF0B1820);
        this.logLinkText = (TextView) findViewById(R.id.log_link);
        // Underline the log link
        this.logLinkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.retryButton = (Button) findViewById(R.id.retry_btn);
        this.gifView = (ImageView) findViewById(R.id.connect_gif);
        this.ssidText = (TextView) findViewById(R.id.ssid);
        // The cast requires the connect_gif resource to be an animation-list drawable; any other
        // type throws ClassCastException here.
        this.connectAnimation = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.connect_gif);
        this.wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSsidText();
            }
        };
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers are registered before the early exits below, so onDestroy can unregister
        // them on every path.
        registerReceiver(this.wifiStateReceiver, intentFilter);
        registerStateReceiver();
        // An active playback jumps straight to PlayActivity, and an active connection attempt
        // closes this screen, so a second connect is never started.
        if (DvrStatus.getInstance().isPlaying()) {
            startActivity(new Intent(this, PlayActivity.class));
            finish();
            return;
        }
        if (DvrStatus.getInstance().isConnecting()) {
            Toast.makeText(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        startConnecting();
    }

    @Override
    public void onDestroy() {
        // The help dialog is dismissed so it does not outlive the window it belongs to.
        super.onDestroy();
        dismissHelpDialog();
        unregisterStateReceiver();
        if (this.wifiStateReceiver != null) {
            unregisterReceiver(this.wifiStateReceiver);
            this.wifiStateReceiver = null;
        }
    }

    public final void unregisterStateReceiver() {
        if (this.drStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.drStateReceiver);
            this.drStateReceiver = null;
        }
    }

    /**
     * Order matters: Wi-Fi is verified and the DVR serial is recorded as connected in
     * "SP_CONNECTED_DR" before resetState. The result then depends on isReadyToPlay: ready goes
     * through proceedAfterConnected, and not ready finishes with RESULT_OK at once.
     */
    public final void onDrConnected() {
        verifyWifiConnection();
        Prefs.get("SP_CONNECTED_DR").putBoolean(DvrStatus.getInstance().getDrSerial(), true);
        DvrStatus.getInstance().resetState();
        if (DvrStatus.getInstance().isReadyToPlay()) {
            proceedAfterConnected();
        } else {
            finishWithSuccess();
        }
    }

    /**
     * Wrapper for callers off the main thread, since finish and view updates must run on the UI
     * thread.
     */
    public void finishWithSuccessOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithSuccess();
            }
        });
    }

    /**
     * Shows the success frame, then returns RESULT_OK to the launching activity.
     */
    public final void finishWithSuccess() {
        showSuccessAnimation();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume because Wi-Fi may have changed while the screen was in the
        // background.
        updateSsidText();
    }
}
