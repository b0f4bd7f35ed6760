/*
 * Covers the single-video player for both camera files and phone files. playFromCamera reaches the
 * player through the real list, while playLocal seeds MediaListStore and MediaSource directly. The
 * shadow media player is set to report a 4000 ms length for every source and to record each source
 * it opens. menu opens the More dialog and taps a row, and confirm presses the positive button of
 * the latest dialog; row positions follow the ids that buildMenuItems returns. Remote videos offer
 * download and delete (ids "34"), while local ones offer edit, save, delete and share (ids
 * "0145").
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.device.connect.CameraRig;
import app.dorvera.StoragePaths;
import base.media.tabs.MediaFetcher;
import base.media.tabs.MediaSource;
import core.media.app.module.medialist.menu.MoreMenuItem;
import core.media.app.module.medialist.store.MediaListStore;
import dashcam.DashcamServer;

/** Play, download, delete, save, share and snapshot in the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    private DashcamServer cam;
    /**
     * These are the sources the shadow player was asked to open, in order, so the last entry is
     * the one now playing.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cam = CameraRig.startCamera();
        // The base directory is wiped so that downloads and local-file checks start from nothing.
        FileUtils.deleteQuietly(new File(StoragePaths.baseDir));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
    }

    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    /** Connects, opens the camera's list and taps its first video. */
    private PlayVideoActivity playFromCamera() throws Exception {
        CameraRig.connect();
        MediaListActivity list = MediaListActivityTest.openList().get();
        MediaListActivityTest.rows(list, cam.files().size() - 3);   // videos but the event and the photos
        ((ListView) list.findViewById(R.id.media_list)).performItemClick(null, 0, 0);
        // The player intent is taken from the list and built by hand, since Robolectric only
        // records it.
        Intent play = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
    }

    /** Plays the first of the phone's own videos. */
    private PlayVideoActivity playLocal(File... files) {
        // Each item plays from its own path (url equals path) and is marked local, so the player
        // treats it as a phone file.
        ArrayList<MediaItem> items = new ArrayList<>();
        for (File file : files) {
            MediaItem item = new MediaItem();
            item.name = file.getName();
            item.path = file.getPath();
            item.url = item.path;
            item.local = true;
            items.add(item);
        }
        // The list is handed over through MediaListStore and MediaSource rather than intent
        // extras, so the activity is built without an intent and opens at index 0.
        MediaListStore.open(items, 0, true, true);
        MediaSource.setInstance(MediaSource.ofVideo("", 0, new MediaFetcher(18)));
        return Robolectric.buildActivity(PlayVideoActivity.class).setup().get();
    }

    /**
     * Concatenates the menu's item ids in order; for example, "34" means download followed by
     * delete.
     */
    private static String ids(PlayVideoActivity player) {
        StringBuilder ids = new StringBuilder();
        for (MoreMenuItem item : player.buildMenuItems()) {
            ids.append(item.id);
        }
        return ids.toString();
    }

    private static void menu(PlayVideoActivity player, int position) {
        // The title view is the anchor for the More popup, and the latest dialog is the popup
        // whose list is then clicked.
        player.clickMore(player.findViewById(R.id.tv_title));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.media_dialog_positive).performClick();
    }

    @Test
    public void remoteVideoPlaysWrapsAndDownloadsFromTheMenu() throws Exception {
        cam.addFile("Movie", "2024_0601_090000 A_001.MP4", 1717232400000L);
        PlayVideoActivity player = playFromCamera();
        // The space in the file name is sent as %20 in the camera URL.
        assertEquals("http://127.0.0.1/Movie/2024_0601_090000%20A_001.MP4", player.playUrl);
        assertEquals(DataSource.toDataSource(player.playUrl), played.get(played.size() - 1));

        player.gestureListener.onPrevious();
        // Previous from index 0 wraps to the last index, 2, of the three videos, and Next from 2
        // wraps back to 0.
        assertEquals(2, player.currentIndex);
        player.gestureListener.onNext();
        assertEquals(0, player.currentIndex);

        assertEquals("34", ids(player));                   // download, delete
        menu(player, 0);
        // Row 0 of the remote menu is download; the copy goes to the phone's Video folder under
        // the same name.
        final File copy = new File(StoragePaths.baseDir, "Video/2024_0601_090000 A_001.MP4");
        assertTrue(CameraRig.await(() -> player.localFileExists, 10000));
        assertEquals(48 * 1024, copy.length());
        assertTrue(new File(copy.getParent(), "2024_0601_090000 A_001.NMEA").exists());
        assertEquals(copy.getPath(), player.playUrl);
        // Once the copy exists, the player switches to the local path and the menu becomes the
        // local one.
        assertEquals("0145", ids(player));                 // edit, save, delete, share
    }

    @Test
    public void aDownloadOfAFileGoneFromTheCameraFailsAndLeavesNothing() throws Exception {
        PlayVideoActivity player = playFromCamera();
        // The file is removed from the camera after the player opened it, so the download gets a
        // 404 from the server.
        assertTrue(new File(cam.folder(), player.currentItem.path).delete());
        menu(player, 0);
        assertTrue(CameraRig.await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("404"), 10000));
        assertFalse(player.localFileExists);
        File copy = new File(StoragePaths.baseDir, "Video/" + player.currentItem.name);
        // A failed download must leave neither the target file nor its .part file.
        assertFalse(copy.exists() || new File(copy.getPath() + ".part").exists());
    }

    @Test
    public void deleteOnTheCameraThenTheLastPhoneCopyClosesThePlayer() throws Exception {
        PlayVideoActivity player = playFromCamera();
        final String path = player.currentItem.path;
        // Row 1 of the remote menu is delete; after confirming, the camera file goes and one video
        // is left, so the player stays open.
        menu(player, 1);
        confirm();
        assertTrue(CameraRig.await(() -> !new File(cam.folder(), path).exists(), 10000));
        assertEquals(1, player.mediaItems.size());
        assertFalse(player.isFinishing());

        File only = new File(StoragePaths.baseDir, "Video/only.MP4");
        FileUtils.writeStringToFile(only, "x", "UTF-8");
        PlayVideoActivity local = playLocal(only);
        // Row 2 of the local menu is delete; removing the only item closes the player and asks the
        // list to refresh.
        menu(local, 2);
        confirm();
        assertTrue(CameraRig.await(local::isFinishing, 10000));
        assertFalse(only.exists());
        assertTrue(shadowOf(local).getResultIntent().getBooleanExtra("NEED_REFRESH", false));
    }

    @Test
    public void localVideoIsSavedSharedAsMp4AndSnapshotted() throws Exception {
        File clip = new File(StoragePaths.baseDir, "Video/clip.MOV");
        clip.getParentFile().mkdirs();
        // A real one-second mpeg4 file is made with ffmpeg, because saving and snapshotting work
        // on actual video data.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=64x48:rate=5", "-c:v", "mpeg4", clip.getPath()).start();
        assertEquals(0, ffmpeg.waitFor());
        File first = new File(clip.getParent(), "first.MP4");
        FileUtils.writeStringToFile(first, "x", "UTF-8");
        final PlayVideoActivity player = playLocal(first, clip);
        // first.MP4 only fills index 0; moving on makes the .MOV the shown video.
        player.gestureListener.onNext();                     // save and share take the video shown

        // Row 1 is save; the copy ends up with a lowercase .mp4 extension, and the wait is up to
        // 20 s.
        menu(player, 1);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Norvel/Videos/clip.mp4");
        assertTrue(CameraRig.await(saved::exists, 20000));

        // Row 3 is share; the stream URI uses the app package as its authority and names the file
        // clip.mp4.
        menu(player, 3);
        assertTrue(CameraRig.await(() -> shadowOf(player).peekNextStartedActivity() != null, 20000));
        Uri stream = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quarero.dcdz", stream.getAuthority());
        assertEquals("clip.mp4", stream.getLastPathSegment());

        player.findViewById(R.id.media_player_play).performClick();            // pause
        IjkVideoView view = player.findViewById(R.id.media_player_video);
        // The fake frame is keyed by the paused position in microseconds (milliseconds × 1000), so
        // the snapshot finds exactly that frame.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()),
                view.getCurrentPosition() * 1000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        player.findViewById(R.id.media_player_snapshot).performClick();
        String done = player.getString(R.string.save_snapshot_succeed);
        assertTrue(CameraRig.await(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10000));
        File photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Norvel/Photos");
        // The saved photo's name begins with the app's file prefix.
        assertTrue(photos.list()[0].startsWith(StoragePaths.filePrefix));
    }
}
