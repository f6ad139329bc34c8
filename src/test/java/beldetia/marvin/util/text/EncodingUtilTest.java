/*
 * Checks decodeJs against script-style %XX and %uXXXX escapes, and checks that escape and unescape
 * give back a field name unchanged.
 */
package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EncodingUtilTest {

    @Test
    public void decodeJsUndoesScriptEscapes() {
        assertEquals("a b\u00e9\u20ac", EncodingUtil.decodeJs("a%20b%E9%u20AC"));
        // A "%" not followed by valid hex digits is kept as it is.
        assertEquals("100% %zz", EncodingUtil.decodeJs("100% %zz"));
        assertNull(EncodingUtil.decodeJs(null));
    }

    @Test
    public void escapedFieldNameReadsBack() {
        String name = "a:b,c%41";
        String escaped = EncodingUtil.escape(name, 2);
        // The '%' itself is escaped to %25, so "%41" is not read back as 'A'.
        assertEquals("a%3Ab%2Cc%2541", escaped);
        assertEquals(name, EncodingUtil.unescape(escaped));
    }
}
