/*
 * Runs the connect flow against a DashcamServer from CameraRig, with Wi-Fi reported as on unless a
 * test turns it off. The happy path goes from ConnectActivity, which starts ConnectingActivity for
 * a result, to ConnectingActivity finishing with RESULT_OK, and then to PlayActivity once that
 * result is fed back. The other tests cover the failure paths: a host that is not a camera, no
 * Wi-Fi, a saved network that is out of range, a disconnect during the camera check, the log
 * screen, and Back while connecting. The tests inspect state in the static DeviceConnector fields
 * and the DvrStatus singleton, and CameraRig.cleanUp runs after every test.
 */
package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.quarero.app.common.play.PlayActivity;
import com.quarero.dcdz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.config.DefaultConfig;
import app.device.connect.CameraRig;
import app.device.connect.DeviceConnector;
import base.net.protocol.HeartbeatScheduler;
import dashcam.DashcamServer;
import dvr.kit.device.core.common.DvrStatus;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * This is the camera server for the current test; tests change its behaviour through
     * actAsRouter, or by holding its lock.
     */
    private DashcamServer cam;

    @Before
    public void setUp() throws Exception {
        cam = CameraRig.startCamera();
        // Wi-Fi starts as on, so only the tests that need no Wi-Fi turn it off.
        CameraRig.setWifi(true);
    }

    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    /**
     * After setup, the main looper clock is moved one second ahead so that work the screen posts
     * when it starts, delayed or not, has run before the caller looks.
     */
    private ConnectingActivity startConnecting() {
        ConnectingActivity screen = Robolectric.buildActivity(ConnectingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    /**
     * Resolves a string resource, so toast and label assertions compare against the app's own text
     * rather than a literal.
     */
    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void connectLoadsTheCameraAndOpensTheLiveView() throws Exception {
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        ConnectActivity connect = controller.get();
        // Robolectric records the started intent but does not launch it, so the ConnectingActivity
        // that would receive it is built separately below.
        connect.clickConnect(null);
        Intent toConnecting = shadowOf(connect).getNextStartedActivityForResult().intent;
        assertEquals(ConnectingActivity.class.getName(), toConnecting.getComponent().getClassName());

        ConnectingActivity screen = startConnecting();
        // Connecting runs off the main thread, so finishing is polled for up to 10 s before the
        // result code and the loaded settings are read.
        assertTrue(CameraRig.await(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(DeviceConnector.isConnected());
        assertEquals(DvrStatus.SettingsStatus.SETTINGS_STATUS_DONE, DeviceConnector.settingsStatus);
        // The resolution the connector stores must equal the value the camera server holds for
        // that setting, so it comes from the camera rather than a default.
        assertEquals(cam.setting(2002), DeviceConnector.videoResolution);
        assertTrue(DeviceConnector.netBridgeEnabled);
        assertTrue(DeviceConnector.multiChannel);
        assertNotNull(HeartbeatScheduler.executor);

        // Feeding RESULT_OK back into ConnectActivity, with the intent it sent, is what makes it
        // move on to the live view.
        shadowOf(connect).receiveResult(toConnecting, Activity.RESULT_OK, null);
        assertEquals(PlayActivity.class.getName(),
                shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHostThatIsNoCameraFailsWithRetryAndLog() throws Exception {
        // With actAsRouter the host answers, but not as a camera, so the attempt fails after
        // contact rather than for lack of a network.
        cam.actAsRouter(true);
        ConnectingActivity screen = startConnecting();
        assertTrue(CameraRig.await(() -> screen.retryButton.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, screen.logLinkText.getVisibility());
        assertEquals(text(R.string.not_dvr_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceConnector.isDisconnected());
        // A failed attempt leaves the screen open, showing the retry button and the log link
        // instead of returning a result.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noWifiAndNoSavedNetworkAsksForTheCameraWifi() throws Exception {
        CameraRig.setWifi(false);
        DvrStatus.getInstance().connect();
        // The wait only gives the toast up to a second to appear; its outcome is ignored, and the
        // assertion below is the real check.
        CameraRig.await(() -> ShadowToast.getTextOfLatestToast() != null, 1000);
        assertEquals(text(R.string.connect_dvr_wifi_first), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceConnector.isDisconnected());
    }

    @Test
    public void aDisconnectWhileTheCameraIsCheckedIsNotUndoneByTheCheck() throws Exception {
        Thread check;
        // Holding the camera's lock stalls the check thread started by connect, so disconnect
        // lands while the check is still in flight.
        synchronized (cam) {   // the camera answers nothing until the lock is let go
            DvrStatus.getInstance().connect();
            check = DeviceConnector.checkThread;
            DvrStatus.getInstance().disconnect();
        }
        // The join is bounded at 10 s; afterwards the finished check must not have reconnected or
        // left a poll task behind.
        check.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceConnector.isDisconnected());
        assertNull(DeviceConnector.pollTask);
    }

    @Test
    public void theSavedNetworkIsGivenUpAfterTwentySecondsOrJoinedWhenItReturns() throws Exception {
        CameraRig.setWifi(false);
        CameraRig.saveCameraNetwork();
        DvrStatus.getInstance().connect();
        // With a saved camera network but no Wi-Fi, 20 s of main looper time passes with no
        // network, so the attempt is given up with the out-of-range toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(text(R.string.wifi_outof_range), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceConnector.isDisconnected());

        // A second attempt is started before Wi-Fi comes back, and the connectivity broadcast is
        // what lets it join the returning network.
        DvrStatus.getInstance().connect();
        CameraRig.setWifi(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(CameraRig.await(DeviceConnector::isConnected, 10000));
    }

    @Test
    public void theLogShowsTheLastAttemptAndIsCopied() throws Exception {
        CameraRig.setWifi(false);
        DvrStatus.getInstance().connect();
        ConnectionLogActivity log = Robolectric.buildActivity(ConnectionLogActivity.class).setup().get();
        String steps = ((TextView) log.findViewById(R.id.tv_connect_msg)).getText().toString();
        assertTrue(steps.contains(text(R.string.no_saved_wifi)));
        // The result text carries a trailing newline, so the expected value appends "\n" to the
        // toast string.
        assertEquals(text(R.string.connect_dvr_wifi_first) + "\n",
                ((TextView) log.findViewById(R.id.tv_result_msg)).getText().toString());

        log.clickCopy(null);
        ClipboardManager clip = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy must place exactly logText on the clipboard, the same text the screen shows.
        assertEquals(log.logText, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectScreenShowsSsidStoresTheBridgeAndOpensHelpAndSettings() throws Exception {
        // The static flag is set before the screen is built because ConnectActivity reads it
        // during setup to decide whether to show the bridge toggle.
        DeviceConnector.netBridgeEnabled = true;
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(DashcamServer.DEFAULT_SSID, connect.ssidText.getText().toString());
        SwitchCompat bridge = connect.findViewById(R.id.btn_toggle_netbridge);
        assertTrue(bridge.isChecked());
        // The preference is read with a default of true, so reading false proves that the switch
        // wrote it.
        bridge.setChecked(false);
        // The file ConnectActivity writes is the one DeviceConnector reads.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                "net_bridge_" + DefaultConfig.netBridgeKey, 0).getBoolean("enable_net_bridge", true));

        connect.clickHelp(null);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.dismiss();
        connect.clickWifiSetting(null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(connect).getNextStartedActivity().getAction());

        DeviceConnector.netBridgeEnabled = false;
        // With the bridge disabled, a second screen hides the bridge row entirely.
        ConnectActivity plain = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.ll_netbridge).getVisibility());
    }

    @Test
    public void backWhileConnectingAsksThenDisconnects() throws Exception {
        CameraRig.setWifi(false);
        // A saved network with Wi-Fi off keeps the attempt waiting, and therefore busy, which is
        // what makes Back ask before leaving.
        CameraRig.saveCameraNetwork();
        ConnectingActivity screen = startConnecting();
        assertTrue(DvrStatus.getInstance().isBusy());

        screen.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming disconnects, sets RESULT_CANCELED and finishes; the looper is idled so the
        // disconnect's posted work runs before the asserts.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceConnector.isDisconnected());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
