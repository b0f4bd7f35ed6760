// Stand-in for the Wi-Fi dashcam: plays the camera's HTTP command protocol and file server from its own state.
package dashcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * The camera: answers {@code GET /?custom=1&cmd=N&par=V&str=S} on port 80 from its state, serves
 * its files by plain GET of their path, accepts the live-view probes on 554 (RTSP) and 8192 (HTTP
 * frame). See README-api.md for the reply formats.
 */
public final class DashcamServer {

    public static final String FIRMWARE = "DVR-STANDIN-1.0";
    public static final String DEFAULT_SSID = "CARDV-5F21";
    public static final String DEFAULT_PASSWORD = "12345678";
    static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The settings menu (3031): command, title, default value, then value/label pairs. */
    static final String[][] MENU = {
            {"1002", "Photo resolution", "0", "0", "12M", "1", "8M", "2", "5M"},
            {"2002", "Video resolution", "1", "0", "2560x1440", "1", "1920x1080", "2", "1280x720"},
            {"2003", "Loop recording", "1", "0", "1 min", "1", "3 min", "2", "5 min"},
            {"2004", "WDR", "1", "0", "Off", "1", "On"},
            {"2007", "Sound indicator", "1", "0", "Off", "1", "On"},
            {"2008", "Date stamp", "1", "0", "Off", "1", "On"},
            {"2011", "G-sensor", "2", "0", "Off", "1", "Low", "2", "Medium", "3", "High"},
            {"6001", "Parking mode", "0", "0", "Off", "1", "On"},
            {"6002", "Battery protection", "0", "0", "Off", "1", "11.8V", "2", "12.0V"},
            {"8071", "Parking G-sensor", "1", "0", "Off", "1", "Low", "2", "Medium", "3", "High"},
            {"8083", "Video encoding", "0", "0", "H.264", "1", "H.265"},
            {"8084", "Voice", "1", "0", "Off", "1", "On"},
            {"8085", "Auto event video", "0", "0", "Off", "1", "On"},
            {"8203", "Storage", "1", "0", "Internal", "1", "SD card"},
            {"9001", "ADAS", "0", "0", "Off", "1", "On"},
    };
    /** Settings the camera keeps (3014) that its menu does not carry: command, default. */
    static final String[][] PLAIN_SETTINGS = {{"2006", "0"}, {"2012", "0"}};
    /** Commands answered besides the settings (listed by 3002). */
    static final int[] COMMANDS = {1001, 2001, 2015, 2016, 2017, 3001, 3002, 3003, 3004, 3005, 3006, 3010,
            3011, 3012, 3014, 3015, 3016, 3018, 3027, 3028, 3029, 3031, 4003};

    private static DashcamServer shared;

    private final List<HttpServer> servers = new ArrayList<>();
    private ServerSocket rtsp;
    private File folder;
    private final Map<Integer, String> settings = new LinkedHashMap<>();
    private final Map<Integer, Integer> failures = new HashMap<>();
    private final Set<Integer> drops = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private int mode;
    private boolean recording;
    private boolean liveView;
    private int channels;
    private int channel;
    private boolean netBridge;
    private String ssid;
    private String password;
    private Duration clockOffset = Duration.ZERO;
    private volatile boolean router;

    /**
     * Starts the camera once per JVM on 127.0.0.1 (80, 554, 8192); every call resets it to its
     * defaults and points it at folder (seeded with sample files when it has none).
     */
    public static synchronized DashcamServer startShared(File folder) throws IOException {
        if (shared == null) {
            // A copy loaded by another class loader (e.g. a test sandbox) holds the ports: stop it.
            Object other = System.getProperties().get("dashcam.server");
            if (other instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) other).close();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            final DashcamServer server = new DashcamServer();
            server.bind(80, 554, 8192);
            System.getProperties().put("dashcam.server", new AutoCloseable() {
                @Override
                public void close() {
                    server.stop();
                }
            });
            shared = server;
        }
        shared.folder = folder;
        shared.reset();
        return shared;
    }

    /** Runs the camera alone: {@code DashcamServer <folder>}. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "dashcam-files");
        DashcamServer server = startShared(folder);
        System.out.println("Dashcam stand-in on 127.0.0.1:80 (554, 8192), files in " + server.folder().getAbsolutePath());
    }

    private void bind(int httpPort, int rtspPort, int livePort) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        HttpServer live = HttpServer.create(new InetSocketAddress("127.0.0.1", livePort), 0);
        live.createContext("/", this::handleLive);
        for (HttpServer s : new HttpServer[]{http, live}) {
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "dashcam");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            servers.add(s);
        }
        rtsp = new ServerSocket();
        rtsp.bind(new InetSocketAddress("127.0.0.1", rtspPort));
        Thread accept = new Thread(() -> {
            while (!rtsp.isClosed()) {
                try (Socket socket = rtsp.accept()) {
                    socket.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // closed or the prober went away
                }
            }
        }, "dashcam-rtsp");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        try {
            rtsp.close();
        } catch (IOException e) {
            // already closed
        }
        if (shared == this) {
            shared = null;
        }
    }

    /** Back to the camera's defaults; seeds the folder when it holds no files. */
    public synchronized void reset() throws IOException {
        defaults();
        failures.clear();
        drops.clear();
        received.clear();
        mode = 1;
        recording = false;
        liveView = false;
        channels = 2;
        channel = 0;
        netBridge = true;
        clockOffset = Duration.ZERO;
        router = false;
        if (files().isEmpty()) {
            Media.seed(folder);
        }
    }

    /** Factory settings and Wi-Fi name/password. */
    private void defaults() {
        settings.clear();
        for (String[] row : MENU) {
            settings.put(Integer.parseInt(row[0]), row[2]);
        }
        for (String[] row : PLAIN_SETTINGS) {
            settings.put(Integer.parseInt(row[0]), row[1]);
        }
        ssid = DEFAULT_SSID;
        password = DEFAULT_PASSWORD;
    }

    // ---- state, for tests and the launcher ----

    public File folder() {
        return folder;
    }

    public synchronized String setting(int cmd) {
        return settings.get(cmd);
    }

    public synchronized void setSetting(int cmd, String value) {
        settings.put(cmd, value);
    }

    public synchronized void removeSetting(int cmd) {
        settings.remove(cmd);
    }

    public synchronized void setNetBridge(boolean netBridge) {
        this.netBridge = netBridge;
    }

    public synchronized int mode() {
        return mode;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
    }

    public synchronized int channel() {
        return channel;
    }

    public synchronized String ssid() {
        return ssid;
    }

    public synchronized String password() {
        return password;
    }

    public synchronized void setWifi(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public synchronized String clock() {
        return LocalDateTime.now().plus(clockOffset).format(CLOCK);
    }

    public synchronized List<File> files() {
        return Media.list(folder);
    }

    public synchronized File addFile(String dir, String name, long time) throws IOException {
        return Media.addVideo(new File(folder, dir), name, time);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized void failCommand(int cmd, int status) {
        failures.put(cmd, status);
    }

    public synchronized void dropCommand(int cmd) {
        drops.add(cmd);
    }

    public void actAsRouter(boolean router) {
        this.router = router;
    }

    public synchronized void clearFailures() {
        failures.clear();
        drops.clear();
        router = false;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        if (router) {
            send(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if ("1".equals(query.get("custom")) && query.containsKey("cmd")) {
            String reply;
            try {
                reply = command(Integer.parseInt(query.get("cmd")), query.get("par"), query.get("str"));
            } catch (NumberFormatException e) {
                reply = reply(0, -2, "");
            }
            if (reply == null) {
                exchange.close();
                return;
            }
            send(exchange, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = resolve(exchange.getRequestURI().getPath());
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName().toUpperCase();
        String type = name.endsWith(".JPG") ? "image/jpeg" : name.endsWith(".NMEA") ? "text/plain" : "video/mp4";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Port 8192: one JPEG frame of the channel shown. */
    private void handleLive(HttpExchange exchange) throws IOException {
        send(exchange, 200, "image/jpeg", Media.frame(channel()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    /** The file at a camera path, or null when the path leaves the folder. */
    private synchronized File resolve(String path) throws IOException {
        File file = new File(folder, path).getCanonicalFile();
        return file.getPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
    }

    // ---- commands ----

    /** The reply to one command, or null to drop the connection unanswered. */
    synchronized String command(int cmd, String par, String str) throws IOException {
        received.add(cmd + (par != null ? " par=" + par : "") + (str != null ? " str=" + str : ""));
        if (drops.contains(cmd)) {
            return null;
        }
        if (failures.containsKey(cmd)) {
            return reply(cmd, failures.get(cmd), "");
        }
        switch (cmd) {
            case 1001:
                return reply(cmd, 0, string(Media.path(folder, Media.addPhoto(new File(folder, "Photo"), clockMillis()))));
            case 2001:
                if (!"0".equals(par) && !"1".equals(par)) {
                    return reply(cmd, -1, "");
                }
                if (mode != 1) {
                    // Nothing records outside movie mode: a stop there is done, a start is refused.
                    return reply(cmd, "0".equals(par) ? 0 : -3, "");
                }
                recording = "1".equals(par);
                return reply(cmd, 0, "");
            case 2015:
                if (!"0".equals(par) && !"1".equals(par)) {
                    return reply(cmd, -1, "");
                }
                liveView = "1".equals(par);
                return reply(cmd, 0, "");
            case 2016:
                return reply(cmd, 0, value(recording ? "1" : "0"));
            case 2017:
                File event = Media.addVideo(new File(folder, "EMR"), Media.videoName(clockMillis()), clockMillis());
                return reply(cmd, 0, string(Media.path(folder, event)));
            case 3001:
                int newMode = par == null ? -1 : parseInt(par);
                if (newMode < 0 || newMode > 2) {
                    return reply(cmd, -1, "");
                }
                mode = newMode;
                recording = recording && mode == 1;
                return reply(cmd, 0, "");
            case 3002:
                StringBuilder list = new StringBuilder();
                for (int c : COMMANDS) {
                    list.append("<Item><Cmd>").append(c).append("</Cmd></Item>\n");
                }
                for (int c : settings.keySet()) {
                    list.append("<Item><Cmd>").append(c).append("</Cmd></Item>\n");
                }
                if (netBridge) {
                    list.append('\u200B');
                }
                return reply(cmd, 0, list.toString());
            case 3003:
                if (str == null || str.isEmpty()) {
                    return reply(cmd, -1, "");
                }
                ssid = str;
                return reply(cmd, 0, "");
            case 3004:
                if (str == null || str.length() < 8) {
                    return reply(cmd, -1, "");
                }
                password = str;
                return reply(cmd, 0, "");
            case 3005:
            case 3006:
                try {
                    LocalDateTime now = LocalDateTime.now().plus(clockOffset);
                    LocalDateTime set = cmd == 3005 ? LocalDate.parse(str).atTime(now.toLocalTime())
                            : LocalTime.parse(str).atDate(now.toLocalDate());
                    clockOffset = Duration.between(LocalDateTime.now(), set);
                    return reply(cmd, 0, "");
                } catch (DateTimeParseException | NullPointerException e) {
                    return reply(cmd, -1, "");
                }
            case 3010:
                if (!"1".equals(par) && !"2".equals(par) && !"3".equals(par)) {
                    return reply(cmd, -1, "");
                }
                for (File f : Media.list(folder)) {
                    Media.delete(f);
                }
                return reply(cmd, 0, "");
            case 3011:
                Set<Integer> had = new HashSet<>(settings.keySet());
                defaults();
                settings.keySet().retainAll(had);
                return reply(cmd, 0, "");
            case 3012:
                return reply(cmd, 0, string(FIRMWARE));
            case 3014:
                StringBuilder values = new StringBuilder();
                for (Map.Entry<Integer, String> e : settings.entrySet()) {
                    if (str == null || str.equals(String.valueOf(e.getKey()))) {
                        values.append("<Item><Cmd>").append(e.getKey()).append("</Cmd><Value>")
                                .append(e.getValue()).append("</Value></Item>\n");
                    }
                }
                return reply(cmd, 0, values.toString());
            case 3015:
                return fileList(par);
            case 3016:
            case 3018:
                return reply(cmd, 0, "");
            case 3027:
                return reply(cmd, 0, value(String.valueOf(channels)));
            case 3028:
                int id = par == null ? -1 : parseInt(par);
                if (id < 0 || id > 5) {
                    return reply(cmd, -1, "");
                }
                channel = id;
                return reply(cmd, 0, "");
            case 3029:
                return reply(cmd, 0, "<SSID>" + xml(ssid) + "</SSID>\n<PASSPHRASE>" + xml(password) + "</PASSPHRASE>\n");
            case 3031:
                return reply(cmd, 0, menu(str));
            case 4003:
                File file = str == null ? null : resolve(str);
                if (file == null || !file.isFile()) {
                    return reply(cmd, -4, "");
                }
                Media.delete(file);
                return reply(cmd, 0, "");
            default:
                if (!settings.containsKey(cmd)) {
                    return reply(cmd, -2, "");
                }
                if (par == null) {
                    return reply(cmd, 0, value(settings.get(cmd)));
                }
                String[] row = menuRow(cmd);
                if (row != null && !options(row).containsKey(par)) {
                    return reply(cmd, -1, "");
                }
                settings.put(cmd, par);
                return reply(cmd, 0, "");
        }
    }

    private String fileList(String type) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (File f : Media.list(folder)) {
            String top = Media.path(folder, f).split("/")[1];
            boolean photo = top.equalsIgnoreCase("Photo");
            boolean locked = top.equalsIgnoreCase("EMR");
            if (type != null && !(type.equals("0") && !photo && !locked
                    || type.equals("1") && !photo && locked || type.equals("3") && photo)) {
                continue;
            }
            LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()),
                    ZoneId.systemDefault());
            sb.append("<ALLFile><File>\n<NAME>").append(xml(f.getName())).append("</NAME>\n<FPATH>")
                    .append(xml(Media.path(folder, f))).append("</FPATH>\n<SIZE>").append(f.length())
                    .append("</SIZE>\n<TIME>").append(time.format(LIST_TIME)).append("</TIME>\n<ATTR>")
                    .append(locked ? 33 : 32).append("</ATTR>\n</File>\n</ALLFile>\n");
        }
        return sb.append("</LIST>\n").toString();
    }

    private String menu(String only) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : MENU) {
            int cmd = Integer.parseInt(row[0]);
            if (!settings.containsKey(cmd) || only != null && !only.equals(row[0])) {
                continue;
            }
            sb.append("<Item><Cmd>").append(cmd).append("</Cmd><Name>").append(escape(row[1])).append("</Name>\n");
            for (Map.Entry<String, String> option : options(row).entrySet()) {
                sb.append("<Option><Value>").append(option.getKey()).append("</Value><Label>")
                        .append(escape(option.getValue())).append("</Label></Option>\n");
            }
            sb.append("</Item>\n");
        }
        return sb.toString();
    }

    private static String[] menuRow(int cmd) {
        for (String[] row : MENU) {
            if (row[0].equals(String.valueOf(cmd))) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, String> options(String[] row) {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 3; i + 1 < row.length; i += 2) {
            options.put(row[i], row[i + 1]);
        }
        return options;
    }

    private long clockMillis() {
        return System.currentTimeMillis() + clockOffset.toMillis();
    }

    static String reply(int cmd, int status, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>"
                + status + "</Status>\n" + body + "</Function>\n";
    }

    private static String value(String v) {
        return "<Value>" + xml(v) + "</Value>\n";
    }

    private static String string(String s) {
        return "<String>" + xml(s) + "</String>\n";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Menu text as the camera sends it: every character as a \\uXXXX escape. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
