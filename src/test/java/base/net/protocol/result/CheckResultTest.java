/*
 * Parses camera replies directly: the status code and DVR flag of command replies, and the file
 * list's locked and photo flags along with the media items built from them.
 */
package base.net.protocol.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarero.app.common.medialist.beans.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;

import app.device.connect.DeviceConnector;

@RunWith(RobolectricTestRunner.class)
public class CheckResultTest {

    @Test
    public void theStatusIsTheCodeAndOnlyACameraReplyIsADvr() {
        CheckResult refused = new CheckResult();
        // A refusal still comes from the camera, so it counts as a DVR while not succeeding.
        refused.parse("<?xml version=\"1.0\" ?><Function><Cmd>2002</Cmd><Status>-110</Status></Function>");
        assertEquals(-110, refused.code);
        assertFalse(refused.isSuccess());
        assertTrue(refused.isDvr());

        CheckResult recording = new CheckResult();
        // A recording reply's Value becomes the channel count, 1 here.
        recording.parse("<Function><Cmd>2016</Cmd><Status>0</Status><Value>1</Value></Function>");
        assertTrue(recording.isSuccess());
        assertEquals(1, recording.channelCount);

        CheckResult router = new CheckResult();
        // A page that is not a camera reply is neither a DVR nor a success.
        router.parse("<html><body>404 Not Found</body></html>");
        assertFalse(router.isDvr());
        assertFalse(router.isSuccess());
    }

    @Test
    public void theFileListTellsLockedFilesAndPhotosApartByTheReply() {
        FileListResult list = new FileListResult();
        // The first path has a space in its name, which the URL must encode as %20 while the path
        // keeps it.
        list.parse("<LIST>"
                + file("/Movie/2024_0315 101500_001.MP4", "2024/03/15 10:15:00", 32)
                + file("/EMR/2024_0315_101630_001.MP4", "2024/03/15 10:16:30", 33)
                + file("/Photo/2024_0315_102000_001.JPG", "2024/03/15 10:20:00", 32) + "</LIST>");
        assertTrue(list.isSuccess());
        assertEquals(3, list.files.size());
        RemoteFile video = list.files.get(0);
        RemoteFile event = list.files.get(1);
        RemoteFile photo = list.files.get(2);
        // ATTR 33 marks the locked event file and 32 an ordinary one; the photo has ATTR 32 like
        // the video, so it is told apart by other parts of its entry.
        assertFalse(video.isLocked() || video.isPhoto());
        assertTrue(event.isLocked() && !event.isPhoto());
        assertTrue(photo.isPhoto() && !photo.isLocked());

        MediaItem item = video.toMediaItem();
        assertEquals("http://" + DeviceConnector.dvrIp + "/Movie/2024_0315%20101500_001.MP4", item.url);
        assertEquals("/Movie/2024_0315 101500_001.MP4", item.path);
        // The reply's time carries no zone and is read in the system default zone, so the expected
        // millis are built the same way.
        assertEquals(LocalDateTime.of(2024, 3, 15, 10, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), item.time);
        assertEquals(2048000, item.size);
        assertTrue(event.toMediaItem().locked);
        // A photo's thumbnail is its own URL.
        assertEquals(photo.toMediaItem().url, photo.toMediaItem().thumbnail);
    }

    /**
     * Wraps one file in its own ALLFile element, with the name taken after the last slash and a
     * fixed size of 2048000.
     */
    private static String file(String path, String time, int attr) {
        return "<ALLFile><File><NAME>" + path.substring(path.lastIndexOf('/') + 1) + "</NAME><FPATH>" + path
                + "</FPATH><SIZE>2048000</SIZE><TIME>" + time + "</TIME><ATTR>" + attr + "</ATTR></File></ALLFile>";
    }
}
