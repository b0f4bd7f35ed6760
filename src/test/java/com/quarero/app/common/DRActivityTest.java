/*
 * Drives the home screen in Robolectric against a camera rig and checks its behaviour through the
 * intents it starts and the dialogs it shows. Free space is faked with ShadowStatFs, so the
 * storage warning depends only on freeBlocks and the notify index. The storage check runs on its
 * own thread, so the tests join that thread and then idle the main looper before asserting.
 * CameraRig.cleanUp runs after each test.
 */
package com.quarero.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.quarero.app.SettingActivity;
import com.quarero.app.common.connect.ConnectActivity;
import com.quarero.app.common.helper.StorageActivity;
import com.quarero.app.common.medialist.MediaListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import app.device.connect.CameraRig;
import dvr.kit.base.util.StorageUtils;
import dvr.kit.device.core.common.AppConfig;
import dvr.kit.device.core.common.DvrStatus;

/** Home screen: its buttons, Back, the missing-code exit and the low-storage warning. */
@RunWith(RobolectricTestRunner.class)
public class DRActivityTest {

    /**
     * Runs after each test, whether it passed or failed, because the rig's camera and connection
     * state outlive a single test.
     */
    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    /**
     * Registers 4,000,000 total blocks for external storage, with free used for both the free and
     * the available count; 2,000,000 leaves half the card free, while 1000 leaves almost none.
     */
    private static void freeBlocks(int free) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4_000_000, free, free);
    }

    /**
     * Pops the next recorded intent, so each call consumes one; calling it twice for one click
     * returns a different intent or null.
     */
    private static Intent next(DRActivity home) {
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The order matters: joining first ensures the check has posted its UI work, and idling then
     * runs that work so a dialog can be shown.
     */
    private static void settle(Thread check) throws InterruptedException {
        check.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Media is clicked before CameraRig.connect, so the list is asked for the phone's files and
     * local_mode is true; connecting happens only for the Back check.
     */
    @Test
    public void homeOpensScreensAndBackDisconnects() throws Exception {
        CameraRig.startCamera();
        freeBlocks(2_000_000);
        DRActivity home = Robolectric.buildActivity(DRActivity.class).setup().get();
        home.clickAppSettings(null);
        assertEquals(SettingActivity.class.getName(), next(home).getComponent().getClassName());
        home.clickWiFi(null);
        assertEquals(ConnectActivity.class.getName(), next(home).getComponent().getClassName());
        home.clickMedia(null);
        Intent media = next(home);
        assertEquals(MediaListActivity.class.getName(), media.getComponent().getClassName());
        assertTrue(media.getBooleanExtra("local_mode", false));

        CameraRig.connect();
        home.onBackPressed();
        // Back finishes at once, but the disconnect completes later, so it is polled for up to
        // 5000 ms.
        assertTrue(home.isFinishing());
        assertTrue(CameraRig.await(() -> !DvrStatus.getInstance().isConnected(), 5000));
    }

    @Test
    public void emptyCodeFinishesAtOnce() {
        AppConfig.setCode("");
        // Only create() is run, because with an empty code the screen finishes during onCreate and
        // never sets logo.
        DRActivity home = Robolectric.buildActivity(DRActivity.class).create().get();
        assertTrue(home.isFinishing());
        assertNull(home.logo);
    }

    @Test
    public void lowStorageWarnsOnceAndOpensStorageScreen() throws Exception {
        // With notify index 2, 1000 free blocks out of 4,000,000 is below the reminder threshold,
        // so the first check must warn.
        StorageUtils.setNotifyIndex(2);
        freeBlocks(1000);
        DRActivity home = Robolectric.buildActivity(DRActivity.class).setup().get();
        settle(home.storageCheckThread);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StorageActivity.class.getName(), next(home).getComponent().getClassName());

        // Two checks are started back to back; the first thread is kept because the second start
        // replaces storageCheckThread, and both are settled before counting.
        home.startStorageCheck();
        Thread older = home.storageCheckThread;
        home.startStorageCheck();
        settle(older);
        settle(home.storageCheckThread);
        // The two overlapping checks add exactly one dialog to the first warning, so the total is
        // 2 rather than 3.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // With 1,000,000 free blocks (a quarter of the card) a further check shows nothing new,
        // and the count stays 2.
        freeBlocks(1_000_000);
        home.startStorageCheck();
        settle(home.storageCheckThread);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
