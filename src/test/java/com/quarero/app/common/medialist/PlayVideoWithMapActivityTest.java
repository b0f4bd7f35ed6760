/*
 * Exercises the map player for a local video whose NMEA track sits beside it, using real ffmpeg
 * clips and ffprobe to inspect the results. open builds the clip, optionally writes the track,
 * gives the shadow player a 4000 ms length, and opens the store at index 0 before building the
 * activity. The map, seek, full-screen and menu tests then drive the screen by advancing the main
 * looper clock with idle, or by polling with waitFor while background work finishes. In the More
 * menu, rows 0 to 3 are edit, save, delete and share.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.device.connect.CameraRig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import core.media.app.module.medialist.store.MediaListStore;

/** The map player of a local video with its NMEA track. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoWithMapActivityTest {
    /** Seconds 0-2 with a fix, 3 without, 4 with; a second fix in second 1 and a GGA line are skipped. */
    private static final String NMEA = "$GPRMC,120000.00,A,3430.0000,S,05830.0000,W,10.0,90.0,010124,,,A*00\n"
            + "$GPGGA,120000.00,3430.0000,S,05830.0000,W,1,08,1.0,10.0,M,0.0,M,,*00\n"
            + "$GPRMC,120001.00,A,3431.2000,S,05831.2000,W,20.0,80.0,010124,,,A*00\n"
            + "$GPRMC,120001.50,A,3439.0000,S,05839.0000,W,20.0,80.0,010124,,,A*00\n"
            + "$GPRMC,120002.00,A,3432.4000,S,05832.4000,W,30.0,100.0,010124,,,A*00\n"
            + "$GPRMC,120003.00,V,,,,,,,010124,,,N*00\n"
            + "$GPRMC,120004.00,A,3433.6000,S,05833.6000,W,40.0,110.0,010124,,,A*00\n";

    /**
     * A new folder per test holds the clip and its track, and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both fields are set by open and read later by the assertions.
     */
    private File video;
    private List<MediaItem> items;

    @Before
    public void setUp() throws Exception {
        CameraRig.forgetFileProviderRoots();
    }

    @Test
    public void trackIsDrawnAndTheCarFollowsTheClock() throws Exception {
        PlayVideoWithMapActivity activity = open(true);
        GoogleMap map = map(activity);

        // There is one point per second from 0 to 4; 3430.0000,S is 34° plus 30.0/60, so -34.5,
        // and 05830.0000,W is -58.5 in the same way.
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(5, line.size());
        assertPoint(line.get(0), -34.5, -58.5);
        assertEquals(line.get(2), line.get(3));   // no fix: the last valid point
        List<Marker> markers = map.getMarkers();  // events of seconds 0, 1, 2, 4, start, stop, car
        assertEquals(7, markers.size());
        assertEquals(line.get(0), markers.get(4).getPosition());
        // The stop marker sits on the last fix, 3433.6000,S, which is 34 + 33.6/60 = 34.56, so
        // -34.56 and likewise -58.56.
        assertPoint(markers.get(5).getPosition(), -34.56, -58.56);

        Marker car = markers.get(6);
        // After 500 ms the car is on the second-1 point: its RMC speed of 20.0 knots reads as 37
        // km/h (20 × 1.852 = 37.04), and its course of 80.0 reads as 80°.
        idle(500);
        assertEquals(line.get(1), car.getPosition());
        assertEquals("37 km/h", activity.findViewById(R.id.speed_dashboard).getContentDescription());
        assertEquals("80\u00b0", activity.findViewById(R.id.compress_dashboard).getContentDescription());
        idle(500);                                // halfway to the next point
        // Halfway between -34.52 (second 1, 31.2/60) and -34.54 (second 2, 32.4/60) is -34.53.
        assertPoint(car.getPosition(), -34.53, -58.53);

        assertTrue(map.isLoaded());               // fitted to the track's bounds once loaded
        // The track spans -34.50 to -34.56, so the fitted camera centres on -34.53, and on -58.53
        // in the same way.
        assertPoint(map.getCameraPosition().target, -34.53, -58.53);
    }

    @Test
    public void withoutTrackThePlainPlayerOpens() throws Exception {
        PlayVideoWithMapActivity activity = open(false);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The plain player receives the same list and index through the store, which is why both
        // are unchanged.
        assertEquals(items, MediaListStore.getItems());
        assertEquals(0, MediaListStore.getIndex());
    }

    @Test
    public void seekPlayPauseAndFullScreenRoundTrip() throws Exception {
        PlayVideoWithMapActivity activity = open(true);
        IjkVideoView player = activity.findViewById(R.id.video_view);
        View button = activity.findViewById(R.id.play_pause_button);
        // The first click pauses and the second resumes.
        activity.clickPlayPause(button);
        assertFalse(player.isPlaying());
        activity.clickPlayPause(button);
        assertTrue(player.isPlaying());

        SeekBar bar = activity.findViewById(R.id.map_video_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(50);
        listener.onStopTrackingTouch(bar);
        idle(0);
        // Progress 50 lands at 2000 ms of the 4000 ms length that open gave the shadow player.
        assertEquals(2000, player.getCurrentPosition());

        activity.clickFullscreen(null);
        Intent full = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The full-screen intent carries the current position as "pos".
        assertEquals(2000, full.getIntExtra("pos", -1));
        PlayVideoLandActivity land = Robolectric.buildActivity(PlayVideoLandActivity.class, full).setup().get();
        land.clickDashboard(null);
        // Turning the dashboard off and playing for another second gives dash=false and pos 3000
        // on Back.
        idle(1000);
        land.onBackPressed();
        Intent back = shadowOf(land).getResultIntent();
        assertFalse(back.getBooleanExtra("dash", true));
        assertEquals(3000, back.getIntExtra("pos", -1));

        shadowOf(activity).receiveResult(full, Activity.RESULT_OK, back);
        idle(0);
        // The returned result is applied: the speed dashboard is hidden and playback resumes at
        // 3000 ms.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.speed_dashboard).getVisibility());
        assertEquals(3000, player.getCurrentPosition());
    }

    @Test
    public void saveShareAndDeleteTheLocalVideo() throws Exception {
        final PlayVideoWithMapActivity activity = open(true);
        menu(activity, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof core.media.kit.dialog.MessageDialog;
            }
        });
        String text = ((core.media.kit.dialog.MessageDialog) ShadowDialog.getLatestDialog()).getMessageView().getText().toString();
        // The success message is a fixed prefix followed by a path relative to the parent of DCIM,
        // so removing the prefix gives the saved file.
        String where = text.substring(activity.getString(R.string.save_video_to_gallery_succeed_).length());
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
        File saved = new File(root, where);
        // The source has PCM sound, so finding aac proves the saved copy was re-encoded.
        assertEquals("aac", probe(saved, "-select_streams", "a", "-show_entries", "stream=codec_name"));

        menu(activity, 3);                         // share
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Uri stream = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // The .MOV is shared under the same base name with a lowercase .mp4 extension.
        assertEquals("2024_0101_120000_001.mp4", stream.getLastPathSegment());

        menu(activity, 2);                         // delete, confirmed
        ShadowDialog.getLatestDialog().findViewById(R.id.media_dialog_positive).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertFalse(video.exists());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("NEED_REFRESH", false));
    }

    @Test
    public void editOpensTheEditorThatTrimsAndShares() throws Exception {
        PlayVideoWithMapActivity activity = open(true);
        menu(activity, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The editor is given the original local path.
        assertEquals(video.getPath(), edit.getStringExtra("DIRECT_SHARE_VIDEO"));

        final VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, edit).setup().get();
        ((SeekBar) editor.findViewById(R.id.editor_start)).setProgress(1);
        editor.clickDone(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(editor).peekNextStartedActivity() != null;
            }
        });
        Uri stream = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // The cut is looked up by the URI's last segment inside the cache's share folder.
        File cut = new File(new File(editor.getCacheDir(), "share"), stream.getLastPathSegment());
        assertTrue(Double.parseDouble(probe(cut, "-show_entries", "format=duration")) < 1.5);
    }

    /** A two-second .MOV with PCM sound, its track beside it when asked, opened from the store. */
    private PlayVideoWithMapActivity open(boolean track) throws Exception {
        video = new File(tmp.newFolder("Video"), "2024_0101_120000_001.MOV");
        // Real video and audio streams are needed because save and edit run them through the
        // encoder.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=5", "-f", "lavfi",
                "-i", "sine=duration=2", "-c:v", "mpeg4", "-c:a", "pcm_s16le", video.getPath());
        // The track has the video's base name with .NMEA, in the same folder.
        if (track)
            FileUtils.writeStringToFile(new File(video.getParent(), "2024_0101_120000_001.NMEA"), NMEA, StandardCharsets.US_ASCII);
        // The shadow player is told the file lasts 4000 ms, which the seek and clock steps rely
        // on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaItem item = new MediaItem();
        item.name = video.getName();
        item.url = video.getPath();
        item.path = video.getPath();
        item.local = true;
        items = new ArrayList<>();
        items.add(item);
        MediaListStore.open(items, 0, true, true);
        // Without a track, only create() runs, because the screen hands over to the plain player
        // and finishes there.
        if (!track)
            return Robolectric.buildActivity(PlayVideoWithMapActivity.class).create().get();
        PlayVideoWithMapActivity activity = Robolectric.buildActivity(PlayVideoWithMapActivity.class).setup().get();
        // Runs work the screen posted on start, without moving the clock.
        idle(0);
        return activity;
    }

    private static GoogleMap map(PlayVideoWithMapActivity activity) {
        // A one-element array holds the map, since the anonymous callback can only assign through
        // an effectively final reference.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback is delivered on the main looper, so it has run once the looper is idled.
        idle(0);
        return map[0];
    }

    /** Taps the row of the More menu at position. */
    private static void menu(PlayVideoWithMapActivity activity, int position) {
        // The title view is the anchor for the More popup.
        activity.clickMore(activity.findViewById(R.id.map_title_name));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /**
     * Advances the main looper clock by ms and runs whatever becomes due; idle(0) runs only what
     * is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Tries up to 600 times, 50 ms apart (about 30 s), idling the main looper each round so
        // posted results can land.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout, this final call fails the test.
        assertTrue(done.call());
    }

    private static String probe(File file, String... what) throws Exception {
        // csv=p=0 prints bare values without section names, so the trimmed output is just "aac" or
        // a duration.
        List<String> cmd = new ArrayList<>(java.util.Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
        cmd.addAll(java.util.Arrays.asList(what));
        cmd.add(file.getPath());
        return run(cmd.toArray(new String[0])).trim();
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged into stdout, so a failed command's messages become the assertion text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static void assertPoint(LatLng p, double lat, double lng) {
        // The tolerance of 1e-9 checks the parsed coordinates as exact, not approximate.
        assertEquals(lat, p.latitude, 1e-9);
        assertEquals(lng, p.longitude, 1e-9);
    }
}
