package base.net.protocol.result;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera's reply to one command: {@code <Function><Cmd>N</Cmd><Status>s</Status>...}. Status
 * 0 is done, a negative status is the camera's error code; -1000 means no answer came.
 */
public class CheckResult {

    public static final int NO_ANSWER = -1000;
    /** The host answered, but not in the camera's form. */
    public static final int NOT_DVR = -1001;

    public int cmd;
    public int code = NO_ANSWER;
    public String message;
    /** The reply's value as a number: recording state 1/0 (2016) or channel count (3027). */
    public int channelCount;
    public String value;
    public String text;
    protected boolean dvr;

    public void parse(String raw) {
        dvr = raw.contains("<Function>") || raw.contains("<LIST>");
        if (!dvr) {
            code = NOT_DVR;
            message = "Not a camera reply: " + (raw.length() > 80 ? raw.substring(0, 80) : raw);
            return;
        }
        cmd = toInt(tag(raw, "Cmd"), 0);
        code = toInt(tag(raw, "Status"), 0);
        value = tag(raw, "Value");
        text = tag(raw, "String");
        channelCount = toInt(value, 0);
        message = "Cmd " + cmd + " Status " + code + (text != null ? " " + text : value != null ? " " + value : "");
    }

    /** Marks this result as unanswered, with the reason. */
    public void fail(Exception e) {
        code = NO_ANSWER;
        dvr = false;
        message = String.valueOf(e);
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isDvr() {
        return dvr;
    }

    public String summary() {
        return "code=" + code + ", " + message;
    }

    /** Text of the first {@code <name>} element in xml, or null. */
    public static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The bodies of every {@code <name>} element in xml, in order. */
    public static List<String> blocks(String xml, String name) {
        List<String> list = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }

    public static int toInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
