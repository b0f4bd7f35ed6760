/*
 * Copies the text char by char, turning each backslash, 'u' and four hex digits into the single
 * char they encode and copying anything else unchanged.
 */
package text.escape;

/**
 * Decodes the backslash-u escapes (four hex digits each) in which the camera sends its menu text.
 */
public class EscapeDecoder {

    public static String decode(String str) {
        StringBuilder out = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            // Checking i + 6 first keeps isHex inside the string, so a backslash-u near the end
            // with fewer than four chars after it is copied as plain text.
            if (c == '\\' && i + 6 <= str.length() && str.charAt(i + 1) == 'u' && isHex(str, i + 2)) {
                out.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isHex(String str, int from) {
        for (int k = from; k < from + 4; k++) {
            if (Character.digit(str.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
