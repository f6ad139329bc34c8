package beldetia.formats;

import beldetia.struc.Molecule;
import java.util.Locale;

/** Format names and the "text{format:options}" notation. */
public final class MFileFormatUtil {
    private static final String[] FORMATS = { "mol", "sdf", "smiles" };

    private MFileFormatUtil() {
    }

    /** The known formats of that name (case ignored): one or none. The flags are not used. */
    public static String[] findFormats(String name, long flags, long mask) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String f : FORMATS) {
            if (f.equals(lower)) {
                return new String[] { f };
            }
        }
        return new String[0];
    }

    /** Splits "text{options}" into { "text", "options" }; without a trailing "{...}" into { text, null }. */
    public static String[] splitFileAndOptions(String s) {
        int open = s.lastIndexOf('{');
        if (open < 0 || !s.endsWith("}")) {
            return new String[] { s, null };
        }
        return new String[] { s.substring(0, open), s.substring(open + 1, s.length() - 1) };
    }

    /** Splits "format:options" into { "format", "options" }; without ":" into { format, null }. */
    public static String[] splitFormatAndOptions(String s) {
        int colon = s.indexOf(':');
        return (colon < 0) ? new String[] { s, null } : new String[] { s.substring(0, colon), s.substring(colon + 1) };
    }

    /** The molecule as { SMILES }. */
    public static String[] convertToSmilingFormat(Molecule mol) {
        return new String[] { mol.toFormat("smiles") };
    }
}
