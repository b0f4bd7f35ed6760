/*
 * Drives the command calls against a local camera server reached through the shadowed Wi-Fi
 * gateway. Synchronous calls return the camera's code or a no-answer code, and asynchronous ones
 * report on a worker thread. The device check reads recording, settings and capabilities, and
 * polling follows recording changes. Each test starts from the rig's reset state and ends with the
 * rig's cleanUp.
 */
package app.device.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.camera.command.ZeroWidthChecker;
import app.kit.base.util.WifiHelper;
import app.kit.dvr.sdk.net.api.command.CommandFactory;
import app.kit.dvr.sdk.net.api.command.result.DeviceInfo;
import base.net.protocol.ProtocolHelper;
import base.net.protocol.result.CheckResult;
import base.net.protocol.result.FileListResult;
import base.net.protocol.result.RemoteFile;
import dashcam.DashcamServer;

@RunWith(RobolectricTestRunner.class)
public class CameraApiTest {

    private DashcamServer cam;

    @Before
    public void setUp() throws Exception {
        cam = CameraRig.startCamera();
        CameraRig.setWifi(true);
        // Must come after setWifi(true), which puts the camera's loopback address into the DHCP
        // gateway read here.
        DeviceConnector.dvrIp = WifiHelper.getInstance().getGatewayIp();
    }

    @After
    public void tearDown() {
        CameraRig.cleanUp();
    }

    @Test
    public void aSyncCallBlocksAndReturnsTheCamerasAnswer() {
        assertTrue(CameraApi.sendCommandWithParam(2002, "2", ProtocolHelper.sync()).isSuccess());
        assertEquals("2", cam.setting(2002));

        // A refused command must leave the setting as it was: after the -110 refusal the camera
        // still holds "2".
        cam.failCommand(2002, -110);
        assertEquals(-110, CameraApi.sendCommandWithParam(2002, "0", ProtocolHelper.sync()).code);
        assertEquals("2", cam.setting(2002));

        // With the heartbeat dropped the call gets no reply at all, which the sync helper reports
        // as CheckResult.NO_ANSWER rather than a camera code.
        cam.dropCommand(3016);
        assertEquals(CheckResult.NO_ANSWER, CameraApi.heartbeat(ProtocolHelper.sync()).code);
    }

    @Test
    public void callbacksRunOnAWorkerThreadWithTheCamerasCodeOrResult() throws Exception {
        cam.failCommand(2011, -111);
        final int[] code = {0};
        final Thread[] thread = {null};
        final CountDownLatch refused = new CountDownLatch(1);
        // With an asynchronous helper the call returns null at once and the refusal arrives later
        // through onError.
        assertNull(CameraApi.sendCommandWithParam(2011, "1", new ProtocolHelper<CheckResult>() {
            @Override
            public void onError(int errorCode, String msg) {
                code[0] = errorCode;
                thread[0] = Thread.currentThread();
                refused.countDown();
            }
        }));
        assertTrue(refused.await(5, TimeUnit.SECONDS));
        assertEquals(-111, code[0]);
        // The callback must not run on the test's own thread, which shows the result comes from a
        // worker.
        assertNotSame(Thread.currentThread(), thread[0]);

        final FileListResult[] list = {null};
        final CountDownLatch loaded = new CountDownLatch(1);
        CameraApi.loadFileList(3, new ProtocolHelper<FileListResult>() {
            @Override
            public void onSuccess(FileListResult result) {
                list[0] = result;
                loaded.countDown();
            }
        });
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        // Listing type 3 must hold at least one file and only photos, so an empty list cannot pass
        // the loop below.
        assertFalse(list[0].files.isEmpty());
        for (RemoteFile file : list[0].files) {
            assertTrue(file.isPhoto());
        }
    }

    @Test
    public void theDeviceCheckReadsWhatTheCameraHas() {
        cam.setRecording(true);
        // Once setting 6001 is gone the check below expects parking_mode unsupported, while adas
        // stays supported.
        cam.removeSetting(6001);
        CheckResult check = ProtocolHelper.checkDevice(CommandFactory.newRequest());
        assertTrue(check.isDvr() && check.isSuccess());
        assertEquals(1, check.channelCount);

        DeviceInfo info = ProtocolHelper.queryDeviceInfo(CommandFactory.newTypedRequest(DeviceInfo.class));
        assertEquals(cam.setting(2002), info.params.get(2002));
        assertTrue(info.capability.isSupported("adas"));
        assertFalse(info.capability.isSupported("parking_mode"));

        // The bridge query reports a hidden char while the camera's net bridge is on, and none
        // once it is switched off.
        assertTrue(ProtocolHelper.queryBridgeState(CommandFactory.newTypedRequest(ZeroWidthChecker.class)).containsHiddenChar);
        cam.setNetBridge(false);
        assertFalse(ProtocolHelper.queryBridgeState(CommandFactory.newTypedRequest(ZeroWidthChecker.class)).containsHiddenChar);

        // A camera acting as a router no longer sends a camera reply, so the check says it is no
        // DVR.
        cam.actAsRouter(true);
        assertFalse(ProtocolHelper.checkDevice(CommandFactory.newRequest()).isDvr());
    }

    @Test
    public void recordingStartedOnTheCameraReachesTheApp() throws Exception {
        // Polling must run before recording changes; the channel state then follows the camera's
        // recording within 8 s each way.
        DeviceConnector.startPolling();
        cam.setRecording(true);
        assertTrue(CameraRig.await(DeviceConnector::hasChannels, 8000));
        cam.setRecording(false);
        assertTrue(CameraRig.await(() -> !DeviceConnector.hasChannels(), 8000));
    }
}
