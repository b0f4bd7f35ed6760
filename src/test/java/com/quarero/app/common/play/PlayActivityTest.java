/*
 * Robolectric tests that run PlayActivity against the local DashcamServer and check that each
 * live-view button changes the camera's own state, and that settings and the media list stay
 * closed while the camera records. Click handlers are called directly with a null view. The camera
 * is polled through CameraRig.await, since the app's commands reach it on other threads. setUp
 * starts and connects the camera before each test, and tearDown hands it to CameraRig.cleanUp.
 */
package com.quarero.app.common.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.novatek_bszy_dcdz.eyes.setting.activity.SettingsActivity;
import com.quarero.dcdz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.device.connect.CameraRig;
import app.device.connect.DeviceConnector;
import dashcam.DashcamServer;
import dvr.kit.device.core.common.DvrStatus;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private DashcamServer cam;

    @Before
    public void setUp() throws Exception {
        cam = CameraRig.startCamera();
        CameraRig.connect();
    }

    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    /**
     * Counts only files whose parent folder is named exactly Photo, where the server's photo
     * command puts each new shot, so one shot raises the count by one.
     */
    private long photos() {
        return cam.files().stream().filter(f -> f.getParentFile().getName().equals("Photo")).count();
    }

    @Test
    public void liveViewOperationsReachTheCamera() throws Exception {
        // setup() takes the activity through create, start and resume, so live view is already
        // playing here.
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class).setup();
        PlayActivity play = controller.get();
        assertTrue(DvrStatus.getInstance().isPlaying());
        assertEquals(DeviceConnector.streamUrl(), shadowOf(play.videoView).getVideoPath());

        play.clickRecord(null);
        assertTrue(CameraRig.await(cam::isRecording, 5000));
        assertTrue(CameraRig.await(DeviceConnector::hasChannels, 5000));
        assertEquals(play.getString(R.string.conn_play_record_stop), play.recordButton.getText().toString());
        play.clickSettings(null);
        play.clickMedia(null);
        // A null here means neither tap started a screen while recording; the toast shows the
        // refusal was reported.
        assertNull(shadowOf(play).getNextStartedActivity());
        assertEquals(play.getString(R.string.stop_record_first), ShadowToast.getTextOfLatestToast());

        play.clickRecord(null);
        assertTrue(CameraRig.await(() -> !cam.isRecording() && !DeviceConnector.hasChannels(), 5000));
        play.clickSettings(null);
        // Each getNextStartedActivity call takes its intent off the queue, so the media check
        // below sees only the intent from its own tap.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        play.clickMedia(null);
        assertEquals(MediaListActivity.class.getName(),
                shadowOf(play).getNextStartedActivity().getComponent().getClassName());

        // Read before the tap so the wait can ask for exactly one more photo.
        long before = photos();
        play.clickPhoto(null);
        assertTrue(CameraRig.await(() -> photos() == before + 1, 5000));
        play.clickTrigger(null);
        // Log entries look like "3010 par=1" and contains matches whole entries, so this needs a
        // 2017 command sent with no par and no str.
        assertTrue(CameraRig.await(() -> cam.received().contains("2017"), 5000));
        // The wait accepts any channel other than this one, not a particular next one.
        int channel = cam.channel();
        play.clickSwitch(null);
        assertTrue(CameraRig.await(() -> cam.channel() != channel, 5000));

        controller.pause().stop();
        assertFalse(DvrStatus.getInstance().isPlaying());
    }

    @Test
    public void guideLinesFollowTheSettingAndTheRecordLabelTheCamera() throws Exception {
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class).setup();
        PlayActivity play = controller.get();
        View lines = play.findViewById(R.id.conn_play_lines);
        assertEquals(View.VISIBLE, lines.getVisibility());

        play.clickSettings(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(play).getNextStartedActivity()).setup().get();
        controller.pause().stop();
        settings.showCrossLinesDialog();
        // Item 0 of the guide-lines dialog is Off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Off
        controller.restart().resume();
        assertEquals(View.GONE, lines.getVisibility());

        // The camera's file list makes the camera record again when it closes.
        play.clickMedia(null);
        // The lifecycle calls below follow a return from the list: play stops, the list finishes
        // and is destroyed, then play restarts and resumes.
        ActivityController<MediaListActivity> list = Robolectric.buildActivity(MediaListActivity.class,
                shadowOf(play).getNextStartedActivity()).setup();
        controller.pause().stop();
        list.get().finish();
        list.pause().stop().destroy();
        controller.restart().resume();
        // Each poll idles the main looper by a second so posted work runs, and the button must
        // show the stop label within ten seconds.
        assertTrue(CameraRig.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return play.getString(R.string.conn_play_record_stop).equals(play.recordButton.getText().toString());
        }, 10000));
        assertTrue(cam.isRecording());
    }
}
