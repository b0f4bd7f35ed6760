/*
 * Robolectric tests that open SettingsActivity on a connected camera and work its rows: values
 * read from the camera, choices and text sent to it, refused commands, the H.265 note, Wi-Fi
 * changes, card format, factory reset, clock sync, the phone-only guide lines and the loading
 * state. Helpers carry the steps: tap idles the main looper and clicks, choose picks a dialog
 * option by label, ok presses the newest dialog's positive button, and toast polls for a message.
 * Results are checked on the DashcamServer's state or its log of received commands, mostly by
 * polling. screen must be set, by open() or directly, before any helper runs.
 */
package com.quarero.app.novatek_bszy_dcdz.eyes.setting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarero.dcdz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import app.device.connect.CameraApi;
import app.device.connect.CameraRig;
import app.device.connect.DeviceConnector;
import base.net.protocol.ProtocolHelper;
import dashcam.DashcamServer;
import dvr.kit.device.core.common.DvrStatus;
import lib.dvr.common.util.ClickUtils;

/** The camera's settings screen against the camera stand-in, once connected as the app connects. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private DashcamServer cam;
    private SettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        // Connecting is left to open(), so a test can change the camera first, as removeSetting
        // does before the screen reads the menu.
        cam = CameraRig.startCamera();
        // The fast-tap guard keeps the last tap's time across tests, while the clock restarts.
        Field lastTap = ClickUtils.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, 0);
    }

    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    private void open() throws Exception {
        CameraRig.connect();
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void tap(int id) {
        // Runs work posted to the main thread and moves the looper clock on a second before each
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
    }

    private String row(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a row and picks the option with the given label. */
    private void choose(int id, String label) {
        tap(id);
        AlertDialog choice = dialog();
        ShadowAlertDialog shadow = shadowOf(choice);
        // Items are CharSequences, hence contentEquals; the first matching label wins, and no
        // match fails the test naming the label.
        for (int i = 0; i < shadow.getItems().length; i++) {
            if (label.contentEquals(shadow.getItems()[i])) {
                shadow.clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private boolean toast(int id) throws Exception {
        // Only the newest toast is compared, so a matching toast followed by another one does not
        // pass.
        return CameraRig.await(() -> screen.getString(id).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void opensWithTheCameraValuesAndHidesUnsupportedRows() throws Exception {
        // 9001 is the ADAS row in the server's MENU; removed before open, the camera leaves it
        // out, so its row is hidden while parking mode stays.
        cam.removeSetting(9001);
        open();
        assertEquals("Video resolution", row(R.id.tv_video_resolution_title));
        // These are the labels of the MENU defaults: 2002 holds 1, shown as 1920x1080; 2011 holds
        // 2, Medium; 2003 holds 1, 3 min.
        assertEquals("1920x1080", row(R.id.tv_video_Resolution));
        assertEquals("Medium", row(R.id.tv_gsensor));
        assertEquals("3 min", row(R.id.tv_record_loop));
        assertEquals(DashcamServer.DEFAULT_SSID, row(R.id.tv_wifi_ssid_now));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_adas).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_parking_mode).getVisibility());
    }

    @Test
    public void changesSettingsAndKeepsTheValueTheCameraRefuses() throws Exception {
        open();
        choose(R.id.rl_video_Resolution, "2560x1440");
        assertTrue(toast(R.string.set_success));
        // 2560x1440 is value 0 in the MENU row of 2002, so the camera stores "0", not the label;
        // likewise 5 min below is value 2 of 2003.
        assertEquals("0", cam.setting(2002));
        assertEquals("2560x1440", row(R.id.tv_video_Resolution));

        choose(R.id.rl_record_loop, "5 min");
        assertTrue(CameraRig.await(() -> "5 min".equals(row(R.id.tv_record_loop)), 5000));
        assertEquals("2", cam.setting(2003));

        // From here 2002 answers status -110: the toast is dvr_msg_110, the camera keeps "0" and
        // the row keeps its previous label.
        cam.failCommand(2002, -110);
        choose(R.id.rl_video_Resolution, "1280x720");
        assertTrue(toast(R.string.dvr_msg_110));
        assertEquals("0", cam.setting(2002));
        assertEquals("2560x1440", row(R.id.tv_video_Resolution));
    }

    @Test
    public void h265AsksBeforeItIsSent() throws Exception {
        open();
        choose(R.id.rl_video_encode, "H.265");
        // Picking H.265 first shows a note and sends nothing; log entries are exact, so no "8083
        // par=1" means value 1 is not sent until ok.
        assertEquals(screen.getString(R.string.video_encode_h265_note), shadowOf(dialog()).getMessage().toString());
        assertFalse(cam.received().contains("8083 par=1"));
        ok();
        assertTrue(CameraRig.await(() -> "1".equals(cam.setting(8083)), 5000));
        assertTrue(CameraRig.await(() -> "H.265".equals(row(R.id.tv_video_encode)), 5000));
    }

    @Test
    public void wifiNameAndPasswordGoToTheCameraThenItReconnects() throws Exception {
        open();
        tap(R.id.rl_wifi_ssid);
        EditText name = (EditText) shadowOf(dialog()).getView();
        assertEquals(DashcamServer.DEFAULT_SSID, name.getText().toString());
        name.setText("Road-Cam");
        ok();
        assertTrue(CameraRig.await(() -> "Road-Cam".equals(cam.ssid()), 5000));
        // String.valueOf turns a missing message into "null" instead of throwing while the notice
        // has not shown yet.
        assertTrue(CameraRig.await(() -> screen.getString(R.string.setting_wifi_reconnect_notice)
                .equals(String.valueOf(shadowOf(dialog()).getMessage())), 5000));
        dialog().dismiss();

        // The server accepts a password only of at least 8 characters; secret-99 has 9.
        tap(R.id.rl_wifi_pwd);
        ((EditText) shadowOf(dialog()).getView()).setText("secret-99");
        ok();
        assertTrue(CameraRig.await(() -> "secret-99".equals(cam.password()), 5000));
        assertTrue(CameraRig.await(() -> screen.getString(R.string.setting_wifi_reconnect_notice)
                .equals(String.valueOf(shadowOf(dialog()).getMessage())), 5000));
        // Confirming the notice must send 3018 with no parameters and leave the app disconnected.
        ok();
        assertTrue(CameraRig.await(() -> cam.received().contains("3018"), 5000));
        assertTrue(CameraRig.await(() -> !DvrStatus.getInstance().isConnected(), 5000));
    }

    @Test
    public void formatsTheChosenCardAndResetsOnlyNoticingSuccess() throws Exception {
        open();
        tap(R.id.rl_format);
        // Item 0 of the storage chooser is the SD card, sent as par=1; the server deletes every
        // file on 3010.
        shadowOf(dialog()).clickOnItem(0);   // SD card
        assertEquals(screen.getString(R.string.setting_format_message), shadowOf(dialog()).getMessage().toString());
        ok();
        assertTrue(toast(R.string.set_success));
        assertTrue(cam.received().contains("3010 par=1") && cam.files().isEmpty());

        // A non-default 2002 value and a failing 3011 show that a refused reset changes nothing.
        cam.setSetting(2002, "2");
        cam.failCommand(3011, -1);
        tap(R.id.rl_factory_reset);
        AlertDialog ask = dialog();
        ok();
        assertTrue(CameraRig.await(() -> cam.received().contains("3011") && !screen.loadingDialog.isShowing(), 5000));
        // No newer dialog opened, so a failed reset shows no reconnect notice.
        assertSame(ask, dialog());

        cam.clearFailures();
        tap(R.id.rl_factory_reset);
        ok();
        assertTrue(CameraRig.await(() -> screen.getString(R.string.setting_reset_reconnect_notice)
                .equals(String.valueOf(shadowOf(dialog()).getMessage())), 5000));
        // With failures cleared, 3011 restores the defaults, so 2002 goes from 2 back to 1.
        assertEquals("1", cam.setting(2002));
    }

    @Test
    public void syncTimeGivesTheCameraThePhoneClock() throws Exception {
        open();
        // Sets the camera's date directly (the server's 3005 keeps the time of day), so the sync
        // below has an old clock to correct.
        CameraApi.sendCommandWithStr(3005, "2001-01-01", ProtocolHelper.sync());
        assertTrue(cam.clock().startsWith("2001-01-01"));
        tap(R.id.rl_sync_time);
        assertTrue(toast(R.string.set_success));
        LocalDateTime camera = LocalDateTime.parse(cam.clock(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The camera clock must be within five seconds of the phone's; the clock string is the
        // failure message.
        assertTrue(cam.clock(), Math.abs(Duration.between(LocalDateTime.now(), camera).getSeconds()) < 5);
    }

    @Test
    public void crossLinesStayOnThePhone() throws Exception {
        open();
        int sent = cam.received().size();
        choose(R.id.rl_cross_lines, "Off");
        assertTrue(toast(R.string.set_success));
        assertEquals("Off", row(R.id.tv_cross_lines));
        // An unchanged log size means the guide-lines choice sent no command.
        assertEquals(sent, cam.received().size());

        // Clearing the cached value and reloading device info before a new screen shows that Off
        // survives the reload.
        DeviceConnector.crossLine = null;
        DeviceConnector.loadDeviceInfo();
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Off", row(R.id.tv_cross_lines));
    }
    @Test
    public void waitsWhileTheSettingsLoadAndSaysWhenTheyFailed() throws Exception {
        // Connects without open() so the settings status can be forced to loading before the
        // screen is built.
        CameraRig.connect();
        DeviceConnector.settingsStatus = DvrStatus.SettingsStatus.SETTINGS_STATUS_ING;
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(screen.loadingDialog.isShowing());
        assertFalse("1920x1080".equals(row(R.id.tv_video_Resolution)));
        // Once the status is done, the screen must close the dialog and fill its rows within a
        // second of looper time.
        DeviceConnector.settingsStatus = DvrStatus.SettingsStatus.SETTINGS_STATUS_DONE;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.loadingDialog.isShowing());
        assertEquals("1920x1080", row(R.id.tv_video_Resolution));

        DeviceConnector.settingsStatus = DvrStatus.SettingsStatus.SETTINGS_STATUS_ERROR;
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(screen.getString(R.string.settings_load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatsTheCardWithoutAChooserWhenTheCameraHasNoEmmc() throws Exception {
        // 8203 is the Storage row in MENU; without it there is no card chooser, and format goes
        // straight to the confirm dialog yet still sends par=1.
        cam.removeSetting(8203);
        open();
        tap(R.id.rl_format);
        assertEquals(screen.getString(R.string.setting_format_message), shadowOf(dialog()).getMessage().toString());
        ok();
        assertTrue(CameraRig.await(() -> cam.received().contains("3010 par=1") && cam.files().isEmpty(), 5000));
    }
}
