/*
 * Opens the media list the way the app does, through the home screen's Media button, and checks
 * what each tab shows. openList and rows are package-level helpers that PlayVideoActivityTest also
 * uses. The camera tests connect first, so the list shows the camera's files and switches the
 * camera's mode while browsing. The phone test stays disconnected and writes files under the base
 * directory.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ListAdapter;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.device.connect.CameraRig;
import app.dorvera.StoragePaths;
import dashcam.DashcamServer;

/** The camera's and the phone's files in the list's tabs. */
@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {

    /**
     * This is the camera server; tests set its recording state, make it fail a command, or delete
     * its files to change what the list sees.
     */
    private DashcamServer cam;

    @Before
    public void setUp() throws Exception {
        cam = CameraRig.startCamera();
    }

    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    /** Opens the list from the home screen's Media button: the camera's when connected, else the phone's. */
    static ActivityController<MediaListActivity> openList() {
        // The intent is taken from the home screen, so extras such as local_mode reach the list
        // exactly as the app sends them.
        DRActivity home = Robolectric.buildActivity(DRActivity.class).setup().get();
        home.clickMedia(null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(MediaListActivity.class, intent).setup();
    }

    /**
     * Waits up to 5 s for the current tab's adapter to reach count, then asserts it, so a timeout
     * fails with the actual count in the message.
     */
    static ListAdapter rows(MediaListActivity list, int count) throws Exception {
        final ListView view = list.findViewById(R.id.media_list);
        CameraRig.await(() -> view.getAdapter().getCount() == count, 5000);
        assertEquals(count, view.getAdapter().getCount());
        return view.getAdapter();
    }

    @Test
    public void cameraFilesAppearUnderTheirTabsNewestFirst() throws Exception {
        CameraRig.connect();
        cam.setRecording(true);
        ActivityController<MediaListActivity> controller = openList();
        MediaListActivity list = controller.get();
        ViewTabs tabs = new ViewTabs(list);

        // In the first tab, row 0 has a later time than row 1, which is how newest-first is
        // checked.
        ListAdapter normal = rows(list, 2);
        MediaItem first = (MediaItem) normal.getItem(0);
        assertTrue(first.time > ((MediaItem) normal.getItem(1)).time);
        assertEquals(2, cam.mode());                        // playback mode while browsing
        tabs.click(1);
        assertTrue(((MediaItem) rows(list, 1).getItem(0)).locked);
        tabs.click(2);
        assertTrue(((MediaItem) rows(list, 2).getItem(1)).photo);

        // Deleting every camera file whose path contains EMR empties the locked tab; clicking that
        // tab again reloads it from the camera.
        for (File file : cam.files()) {
            if (file.getPath().contains("EMR")) {
                assertTrue(file.delete());
            }
        }
        tabs.click(1);
        rows(list, 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.media_list_empty).getVisibility());

        list.finish();
        controller.destroy();
        // After the list is destroyed, the camera must be back in mode 1 and recording again,
        // polled for up to 5 s.
        assertTrue(CameraRig.await(() -> cam.mode() == 1 && cam.isRecording(), 5000));
    }

    @Test
    public void aCameraThatRefusesPlaybackModeClosesTheList() throws Exception {
        CameraRig.connect();
        // The camera is made to answer command 3001 with -1, and the list must then finish on its
        // own within 5 s.
        cam.failCommand(3001, -1);
        MediaListActivity list = openList().get();
        assertTrue(CameraRig.await(list::isFinishing, 5000));
    }

    @Test
    public void phoneFilesAppearAndADeletedOneGoesAfterRefresh() throws Exception {
        File dir = new File(StoragePaths.baseDir, "Video");
        FileUtils.deleteQuietly(dir);
        File old = new File(dir, "old.MP4");
        File recent = new File(dir, "recent.MP4");
        FileUtils.writeStringToFile(old, "a", "UTF-8");
        FileUtils.writeStringToFile(recent, "b", "UTF-8");
        // The NMEA file sits beside the videos but is not listed, so three files yield two rows.
        FileUtils.writeStringToFile(new File(dir, "recent.NMEA"), "", "UTF-8");
        old.setLastModified(1000000000000L);
        // The modification times are 1.0e12 ms and 1.1e12 ms, so recent.MP4 sorts first.
        recent.setLastModified(1100000000000L);

        MediaListActivity list = openList().get();
        ListAdapter adapter = rows(list, 2);
        assertEquals("recent.MP4", ((MediaItem) adapter.getItem(0)).name);

        ListView view = list.findViewById(R.id.media_list);
        view.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult play = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(PlayVideoWithMapActivity.class.getName(), play.intent.getComponent().getClassName());

        assertTrue(recent.delete());
        // The result mimics what the player returns after a delete; NEED_REFRESH makes the list
        // reload, leaving only old.MP4.
        Intent result = new Intent().putExtra("NEED_REFRESH", true).putExtra("LAST_NAME", "recent.MP4");
        shadowOf(list).receiveResult(play.intent, Activity.RESULT_OK, result);
        assertEquals("old.MP4", ((MediaItem) rows(list, 1).getItem(0)).name);
    }

    /** The tab row's entries. */
    static class ViewTabs {
        private final MediaListActivity list;

        ViewTabs(MediaListActivity list) {
            this.list = list;
        }

        void click(int index) {
            android.view.ViewGroup row = list.findViewById(R.id.media_tab_row);
            row.getChildAt(index).performClick();
        }
    }
}
