package beldetia.marvin.util.text;

import java.util.regex.Pattern;

/**
 * Conversions of chemical names and formulas between markups.
 */
public class NameConverter {
    /** The sub- and superscript tags, with or without attributes. */
    private static final Pattern SCRIPT_TAG =
            Pattern.compile("</?su[bp](\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private NameConverter() {
    }

    /**
     * Turns the sub- and superscripts of HTML text into plain characters
     * (C&lt;sub&gt;2&lt;/sub&gt;H&lt;sub&gt;6&lt;/sub&gt;O gives C2H6O); other markup is kept.
     */
    public static String convertToSimpleText(String html) {
        return SCRIPT_TAG.matcher(html).replaceAll("");
    }
}
