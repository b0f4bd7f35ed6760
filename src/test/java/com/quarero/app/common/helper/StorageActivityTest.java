/*
 * Checks the storage screen against a base directory that holds only one 3 MiB movie, with the
 * reminder index preset to 1. It then picks option 3 in the reminder dialog and checks that the
 * choice is stored and the label is refreshed.
 */
package com.quarero.app.common.helper;

import static com.quarero.app.SettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.RadioButton;

import com.quarero.dcdz.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.device.connect.CameraRig;
import app.dorvera.StoragePaths;
import dvr.kit.base.util.StorageUtils;

/** Storage screen: figures and the reminder's option dialog. */
@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    @Test
    public void showsFiguresAndStoresTheChosenOption() throws Exception {
        // The base directory is emptied first, so the app's usage comes only from the file written
        // next: 3 << 20 is 3,145,728 bytes, which is shown as "3.00MB".
        FileUtils.deleteDirectory(new File(StoragePaths.baseDir));
        FileUtils.writeByteArrayToFile(new File(StoragePaths.baseDir, "Movie/a.MP4"), new byte[3 << 20]);
        StorageUtils.setNotifyIndex(1);
        StorageActivity screen = Robolectric.buildActivity(StorageActivity.class).setup().get();
        // The figure is polled for up to 5 s rather than read once.
        assertTrue(CameraRig.await(() -> "3.00MB".equals(text(screen, R.id.storage_dr_tx)), 5000));
        File root = Environment.getExternalStorageDirectory();
        assertEquals(StorageUtils.formatSize(root.getTotalSpace()), text(screen, R.id.storage_total_tx));
        // Reminder index 1 is labelled "500MB" and index 3 is labelled "2GB", as the two label
        // checks show.
        assertEquals("500MB", text(screen, R.id.storage_notify_tx));

        screen.clickConfig(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's radio buttons have ids equal to their option indexes, so id 1 is the stored
        // index 1 and clicking id 3 picks index 3.
        assertTrue(((RadioButton) dialog.findViewById(1)).isChecked());
        dialog.findViewById(3).performClick();
        // One click both closes the dialog and stores the new index; no confirm button is
        // involved.
        assertFalse(dialog.isShowing());
        assertEquals(3, StorageUtils.getNotifyIndex());
        assertTrue(CameraRig.await(() -> "2GB".equals(text(screen, R.id.storage_notify_tx)), 5000));
    }
}
