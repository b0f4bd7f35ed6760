/*
 * Exercises the app settings screen: the cache and storage size labels, clearing the cache,
 * opening the storage screen, and the debug panel that, once confirmed, turns on heartbeat toasts
 * while connected to the camera server.
 */
package com.quarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quarero.app.common.helper.StorageActivity;
import com.quarero.dcdz.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.device.connect.CameraRig;
import dvr.kit.base.util.StorageUtils;
import dvr.kit.device.core.common.DvrStatus;

/** App settings screen and its debug panel. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSizesCleansCacheAndOpensStorage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 3000 bytes in the cache show as "2KB", so the size is rounded down to whole KB.
        FileUtils.writeByteArrayToFile(new File(app.getCacheDir(), "share/temp_cache.mp4"), new byte[3000]);
        // 1000 blocks with 250 free, at Robolectric's StatFs block size of 4096 bytes, give
        // 4096000 bytes total, shown as 3.91MB, and 1024000 free, shown as 1000KB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        StorageUtils.setNotifyIndex(0);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity screen = controller.get();
        assertTrue(CameraRig.await(() -> "2KB".equals(text(screen, R.id.cache_size_tx)), 5000));
        // reminder off: total only; on: free/total
        assertEquals("3.91MB", text(screen, R.id.storage_notify_tx));
        StorageUtils.setNotifyIndex(1);
        // Pausing and resuming makes the screen read the new reminder index.
        controller.pause().resume();
        assertTrue(CameraRig.await(() -> "1000KB/3.91MB".equals(text(screen, R.id.storage_notify_tx)), 5000));

        screen.clickCleanCache(null);
        assertTrue(CameraRig.await(() -> "0KB".equals(text(screen, R.id.cache_size_tx)), 5000));
        // Cleaning empties the whole cache folder, not only the share file.
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals(app.getString(R.string.clean_cache_success), ShadowToast.getTextOfLatestToast());

        screen.clickStorageReminder(null);
        assertEquals(StorageActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugPanelTurnsOnHeartbeatToasts() throws Exception {
        // Heartbeats only flow once the rig has connected, so the panel's toasts need this live
        // link.
        CameraRig.startCamera();
        CameraRig.connect();
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A long click on the version label opens the debug panel.
        screen.findViewById(R.id.version).performLongClick();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        panel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DvrStatus.getInstance().showDebugInfo);
        // Each heartbeat toast starts with the heartbeat command number 3016; up to 8 s are
        // allowed for the next beat.
        assertTrue(CameraRig.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("3016"), 8000));
    }
}
