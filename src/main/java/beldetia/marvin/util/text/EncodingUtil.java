package beldetia.marvin.util.text;

/**
 * Encoding and decoding of parameter and configuration text.
 */
public class EncodingUtil {
    private EncodingUtil() {
    }

    /**
     * Undoes a page script's escape(): %XX and %uXXXX (hexadecimal character codes) become their
     * characters; any other text, including a '%' not starting such a sequence, is kept.
     * Null gives null.
     */
    public static String decodeJs(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                int code = hex(s, i + 2, 4);
                if (code >= 0 && s.charAt(i + 1) == 'u') {
                    sb.append((char)code);
                    i += 5;
                    continue;
                }
                code = hex(s, i + 1, 2);
                if (code >= 0) {
                    sb.append((char)code);
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The value of the n hexadecimal digits at start, -1 when they are not all there.
     */
    private static int hex(String s, int start, int n) {
        if (start + n > s.length()) {
            return -1;
        }
        int value = 0;
        for (int i = start; i < start + n; i++) {
            int digit = Character.digit(s.charAt(i), 16);
            if (digit < 0) {
                return -1;
            }
            value = value * 16 + digit;
        }
        return value;
    }

    /**
     * Escapes s as %XX so that it can stand in a separated configuration: '%' and ',' always,
     * and ':' too when level is 2 or more (a "," list of ":" pairs). {@link #unescape} undoes it.
     */
    public static String escape(String s, int level) {
        String special = (level >= 2) ? "%,:" : "%,";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (special.indexOf(c) >= 0) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Undoes {@link #escape}.
     */
    public static String unescape(String s) {
        return decodeJs(s);
    }
}
