// Stand-in for the Wi-Fi dashcam: its memory card (videos with their GPS logs, event videos, photos).
package dashcam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Files of the camera's card: Movie/ (normal videos), EMR/ (locked event videos), Photo/. Each video
 * has a GPS log of the same base name (.NMEA, one RMC sentence a second) beside it.
 */
final class Media {

    static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    static final int VIDEO_SECONDS = 30;

    private Media() {
    }

    /** Sample card: two videos, one event video, two photos. */
    static void seed(File folder) throws IOException {
        long t = LocalDateTime.of(2024, 3, 15, 10, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        addVideo(new File(folder, "Movie"), videoName(t), t);
        addVideo(new File(folder, "EMR"), videoName(t + 90_000), t + 90_000);
        addVideo(new File(folder, "Movie"), videoName(t + 180_000), t + 180_000);
        addPhoto(new File(folder, "Photo"), t + 300_000);
        addPhoto(new File(folder, "Photo"), t + 360_000);
    }

    static String videoName(long time) {
        return local(time).format(NAME) + "_001.MP4";
    }

    /** dir/name, or with the next free number when taken: ..._002.MP4. */
    static File free(File dir, String name) {
        File file = new File(dir, name);
        for (int n = 2; file.exists(); n++) {
            file = new File(dir, name.replaceFirst("_\\d{3}\\.", String.format(Locale.ROOT, "_%03d.", n)));
        }
        return file;
    }

    /** Every file of the card but the GPS logs, by path. */
    static List<File> list(File folder) {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        files.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return files;
    }

    private static void collect(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, into);
            } else if (!f.getName().toUpperCase(Locale.ROOT).endsWith(".NMEA")) {
                into.add(f);
            }
        }
    }

    /** The camera path of a file: "/Movie/2024_0315_101500_001.MP4". */
    static String path(File folder, File file) {
        return "/" + folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    static File addVideo(File dir, String name, long time) throws IOException {
        dir.mkdirs();
        File video = free(dir, name);
        // The video holds 48 KiB of patterned bytes rather than encoded footage, so it has an .MP4
        // name without being a playable MP4 stream.
        byte[] data = new byte[48 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + name.hashCode());
        }
        Files.write(video.toPath(), data);
        File log = nmeaOf(video);
        Files.write(log.toPath(), nmea(time).getBytes(StandardCharsets.US_ASCII));
        video.setLastModified(time);
        log.setLastModified(time);
        return video;
    }

    static File addPhoto(File dir, long time) throws IOException {
        dir.mkdirs();
        File photo = free(dir, local(time).format(NAME) + "_001.JPG");
        Files.write(photo.toPath(), jpeg(new Color(40, 90, 160)));
        photo.setLastModified(time);
        return photo;
    }

    /** Deletes a file and its GPS log. */
    static void delete(File file) {
        file.delete();
        nmeaOf(file).delete();
    }

    static File nmeaOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".NMEA");
    }

    /** A live-view frame: one colour per channel. */
    static byte[] frame(int channel) {
        // Each frame is a plain single-colour 160x90 JPEG chosen only by whether the channel is
        // odd or even, not a picture taken through a lens.
        return jpeg(channel % 2 == 0 ? new Color(30, 120, 60) : new Color(150, 60, 30));
    }

    private static byte[] jpeg(Color color) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** RMC sentences, one a second, driving north-east at about 50 km/h. */
    static String nmea(long start) {
        StringBuilder sb = new StringBuilder();
        // The track always starts from this fixed position and moves by fixed steps each second,
        // whatever start time is given, instead of coming from a GPS receiver.
        double lat = 52.5200;
        double lon = 13.4050;
        for (int s = 0; s < VIDEO_SECONDS; s++) {
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(start + s * 1000L), ZoneId.of("UTC"));
            String body = String.format(Locale.ROOT, "GPRMC,%s.00,A,%s,N,%s,E,%.1f,%.1f,%s,,,A",
                    t.format(DateTimeFormatter.ofPattern("HHmmss")), degrees(lat + s * 0.0001, 2),
                    degrees(lon + s * 0.00015, 3), 27.0 + (s % 5), 45.0,
                    t.format(DateTimeFormatter.ofPattern("ddMMyy")));
            int sum = 0;
            for (char c : body.toCharArray()) {
                sum ^= c;
            }
            sb.append('$').append(body).append(String.format("*%02X\r\n", sum));
        }
        return sb.toString();
    }

    /** NMEA's dddmm.mmmm form. */
    private static String degrees(double value, int width) {
        int whole = (int) value;
        return String.format(Locale.ROOT, "%0" + width + "d%07.4f", whole, (value - whole) * 60);
    }

    private static LocalDateTime local(long time) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
    }
}
