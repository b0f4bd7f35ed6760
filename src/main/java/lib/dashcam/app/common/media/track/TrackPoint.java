package lib.dashcam.app.common.media.track;

import org.apache.commons.io.FilenameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One second of a video's GPS track, read from the NMEA RMC sentences that the camera writes
 * beside the video (same base name, extension .NMEA).
 */
public class TrackPoint {
    private static final float KM_PER_KNOT = 1.852f;

    /** Heading in degrees clockwise from north (the RMC course). */
    public float angle;
    /** Speed in km/h. */
    public float speed;
    /** UTC date and time of the fix, "yyyy-MM-dd HH:mm:ss". */
    public String time;
    public double latitude;
    public double longitude;
    /** Status A: the receiver had a fix. */
    public boolean valid;
    /** The map shows a detail marker for this point; points without a fix show none. */
    public boolean showMarker;

    /**
     * The track of a video, one point a second in file order; empty when the video has no .NMEA
     * file beside it.
     */
    public static List<TrackPoint> load(String videoPath) {
        List<TrackPoint> points = new ArrayList<>();
        File file = new File(FilenameUtils.removeExtension(videoPath) + ".NMEA");
        if (!file.isFile())
            return points;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.US_ASCII))) {
            String lastSecond = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // $GPRMC,hhmmss.ss,A,ddmm.mmmm,N,dddmm.mmmm,E,knots,course,ddmmyy,...*cs
                String[] f = line.trim().split(",", -1);
                if (f.length < 10 || !f[0].startsWith("$") || !f[0].endsWith("RMC"))
                    continue;
                String second = f[1].length() >= 6 ? f[1].substring(0, 6) : f[1];
                if (second.equals(lastSecond))
                    continue;
                lastSecond = second;
                points.add(parse(f, second));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return points;
    }

    private static TrackPoint parse(String[] f, String second) {
        TrackPoint p = new TrackPoint();
        p.valid = "A".equals(f[2]);
        p.showMarker = p.valid;
        p.latitude = degrees(f[3], "S".equals(f[4]));
        p.longitude = degrees(f[5], "W".equals(f[6]));
        p.speed = (float) number(f[7]) * KM_PER_KNOT;
        p.angle = (float) number(f[8]);

        String clock = second.length() == 6
                ? second.substring(0, 2) + ":" + second.substring(2, 4) + ":" + second.substring(4, 6) : "";
        String date = f[9];
        p.time = date.length() == 6
                ? "20" + date.substring(4, 6) + "-" + date.substring(2, 4) + "-" + date.substring(0, 2) + " " + clock
                : clock;
        return p;
    }

    /** ddmm.mmmm (or dddmm.mmmm) to signed decimal degrees. */
    private static double degrees(String value, boolean negative) {
        double raw = number(value);
        double deg = Math.floor(raw / 100);
        double result = deg + (raw - deg * 100) / 60;
        return negative ? -result : result;
    }

    private static double number(String value) {
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }
}
