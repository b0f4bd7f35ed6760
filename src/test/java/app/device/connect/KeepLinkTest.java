/*
 * Checks how a live link reacts to heartbeat failures and Wi-Fi drops, each test starting
 * connected through the rig.
 */
package app.device.connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import dashcam.DashcamServer;

@RunWith(RobolectricTestRunner.class)
public class KeepLinkTest {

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

    private void wifiChanges(boolean connected) {
        CameraRig.setWifi(connected);
        // The broadcast followed by an idle of the main looper delivers the change to the
        // connector's Wi-Fi listener at once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHeartbeatThatTheCameraRefusesDisconnects() throws Exception {
        cam.actAsRouter(true);
        assertTrue(CameraRig.await(DeviceConnector::isDisconnected, 8000));
    }

    @Test
    public void aHeartbeatWithNoAnswerKeepsTheLink() throws Exception {
        // A dropped heartbeat gets no answer; after 6 s real time the camera has seen at least one
        // 3016 and the link still stands.
        cam.dropCommand(3016);
        Thread.sleep(6000);
        assertTrue(cam.received().contains("3016"));
        assertTrue(DeviceConnector.isConnected());
    }

    @Test
    public void aWifiDropDisconnectsAfterTheGraceUnlessTheNetworkReturns() throws Exception {
        // The grace lies above 5 s and at most 10 s of looper time: returning after 5 s keeps the
        // link, staying away for 10 s ends it.
        wifiChanges(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        wifiChanges(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(DeviceConnector.isConnected());

        wifiChanges(false);
        // Right after the drop the link is still up.
        assertTrue(DeviceConnector.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(DeviceConnector.isDisconnected());
    }
}
