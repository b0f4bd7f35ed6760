/*
 * Runs the connecting screen against the camera server with auto event video on. It checks which
 * event videos are offered and that the chosen ones land in the phone's Event folder. It also
 * checks what the screen says when the list fails, nothing is new or the download is cancelled.
 * connect() waits until the screen finishes or shows the selection dialog, whichever comes first.
 */
package app.dorvera.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;

import org.apache.commons.io.FileUtils;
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

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import app.device.connect.CameraRig;
import app.dorvera.StoragePaths;
import core.media.app.module.medialist.data.MediaDataAccess;
import core.media.app.module.medialist.data.TaskHandle;
import dashcam.DashcamServer;
import dvr.kit.device.core.common.DvrStatus;

/** New event videos offered and downloaded after connecting. */
@RunWith(RobolectricTestRunner.class)
public class EventAutoDownloaderTest {

    private DashcamServer cam;
    private ActivityController<ConnectingActivity> controller;
    /**
     * Local event folder, emptied in setUp so files from an earlier run cannot look already
     * downloaded.
     */
    private final File events = new File(StoragePaths.baseDir, "Event");

    @Before
    public void setUp() throws Exception {
        cam = CameraRig.startCamera();
        // Setting 8085 turns auto event video on; both files added go to the camera's EMR folder.
        cam.setSetting(8085, "1");                          // auto event video on
        cam.addFile("EMR", "2024_0401_080000_001.MP4", 1711958400000L);
        cam.addFile("EMR", "2024_0402_080000_001.MP4", 1712044800000L);
        FileUtils.deleteQuietly(events);
        CameraRig.setWifi(true);
    }

    @After
    public void tearDown() {
        controller.destroy();   // its state receiver goes with it
        CameraRig.cleanUp();
    }

    /** Connects through the connecting screen; returns it once it finished or offered events. */
    private ConnectingActivity connect() throws Exception {
        controller = Robolectric.buildActivity(ConnectingActivity.class).setup();
        final ConnectingActivity screen = controller.get();
        // In Robolectric's paused looper the delayed start only runs once the looper clock is
        // advanced; await's idle() runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the connect starts after 1 s
        // The result of await is not checked here; each test asserts the outcome itself.
        CameraRig.await(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() instanceof EventSelectDialog, 15000);
        return screen;
    }

    @Test
    public void onlyNewEventsAreOfferedAndTheChosenOnesLandOnThePhone() throws Exception {
        // A full copy of 0401 counts as downloaded, while the cut-short 0402 is expected to be
        // offered again.
        FileUtils.copyFileToDirectory(new File(cam.folder(), "EMR/2024_0401_080000_001.MP4"), events);
        // a copy cut short counts as not downloaded
        FileUtils.writeStringToFile(new File(events, "2024_0402_080000_001.MP4"), "x", "UTF-8");
        ConnectingActivity screen = connect();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.video_list);
        // 0401 is not offered, and the cut-short 0402 heads the list of two.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2024_0402_080000_001.MP4", ((MediaItem) list.getAdapter().getItem(0)).name);

        dialog.findViewById(R.id.select_all).performClick();
        dialog.findViewById(R.id.event_download).performClick();
        // After select-all and download the screen finishes; the folder then holds three MP4s, the
        // kept 0401 copy and the two downloaded ones, and the success toast shows.
        assertTrue(CameraRig.await(screen::isFinishing, 10000));
        assertEquals(3, events.list((d, n) -> n.endsWith(".MP4")).length);
        assertEquals(screen.getString(R.string.event_video_download_succeed), ShadowToast.getTextOfLatestToast());

        // Leaving disconnects with the camera in playback mode; the next connect offers what is new.
        DvrStatus.getInstance().disconnect();
        // The new file is added only after the disconnect has taken effect, so the next connect
        // must find it as new and offer just 0403.
        assertTrue(CameraRig.await(() -> !DvrStatus.getInstance().isConnected(), 5000));
        cam.addFile("EMR", "2024_0403_080000_001.MP4", 1712131200000L);
        // The first screen and its dialogs are dropped so getLatestDialog can only return the
        // second connect's dialog.
        controller.destroy();
        ShadowDialog.reset();
        connect();
        list = ShadowDialog.getLatestDialog().findViewById(R.id.video_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2024_0403_080000_001.MP4", ((MediaItem) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void withNothingNewTheScreenJustFinishes() throws Exception {
        // Copying every EMR file the camera holds leaves nothing new, so the screen finishes
        // without showing the selection dialog.
        for (File file : cam.files()) {
            if (file.getPath().contains("EMR")) {
                FileUtils.copyFile(file, new File(events, file.getName()));
            }
        }
        ConnectingActivity screen = connect();
        assertTrue(screen.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof EventSelectDialog);
    }

    @Test
    public void aFailedEventListSaysSoAndFinishes() throws Exception {
        // Failing 3015 makes the event list fail; the screen still finishes, with the
        // can't-get-event-video toast.
        cam.failCommand(3015, -1);
        ConnectingActivity screen = connect();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.can_not_get_event_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheDownloadAndSaysSo() throws Exception {
        ConnectingActivity screen = connect();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A download of the phone's own that hangs keeps the worker busy while the user cancels.
        ServerSocket stall = new ServerSocket(0);
        MediaItem slow = new MediaItem();
        slow.name = "stall.MP4";
        slow.photo = true;
        slow.url = "http://127.0.0.1:" + stall.getLocalPort() + "/stall.MP4";
        MediaDataAccess.getInstance().downloadMedia(Collections.singletonList(slow), true,
                new MediaDataAccess.MediaDownloadCallback(new Handler(Looper.getMainLooper())) {
                    public void onStarted(List<MediaItem> items, TaskHandle handle) {
                    }

                    public void onItemStarted(MediaItem item, List<MediaItem> items) {
                    }

                    public void onSucceeded(List<MediaItem> items) {
                    }

                    public void onFailed(List<MediaItem> failed, List<MediaItem> done, String message) {
                    }

                    public void onFinished() {
                    }
                });
        // accept() returns once the hanging download has connected, so the worker is known to be
        // busy before the clicks below.
        Socket held = stall.accept();

        // With nothing checked the first click must leave the dialog in place; only after
        // select-all does download replace it with the progress dialog awaited below.
        dialog.findViewById(R.id.event_download).performClick();   // nothing checked yet: stays
        dialog.findViewById(R.id.select_all).performClick();
        dialog.findViewById(R.id.event_download).performClick();
        CameraRig.await(() -> ShadowDialog.getLatestDialog() != dialog, 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.media_progress_cancel).performClick();
        // Closing the held socket lets the hanging download end once the cancel is in.
        held.close();
        stall.close();

        assertTrue(CameraRig.await(screen::isFinishing, 10000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_canceled),
                ShadowToast.getTextOfLatestToast());
        // No event file may be left after a cancel; the Event folder is not even created.
        assertFalse(events.exists());
    }
}
