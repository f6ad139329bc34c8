/*
 * Checks MStringTokenizer, which takes the first character of its input as the separator. Empty
 * tokens are kept, and null or empty input gives no tokens. nextToken returns null at the end,
 * while the trim and int readers return their defaults there. back rewinds one token, nextToken(n)
 * joins a token across n further separators, and an optional escape character keeps a separator
 * inside a token.
 */
package beldetia.marvin.util.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MStringTokenizerTest {

    private static String[] all(MStringTokenizer t) {
        List<String> list = new ArrayList<String>();
        while (t.hasMoreTokens()) {
            list.add(t.nextToken());
        }
        return list.toArray(new String[0]);
    }

    @Test
    public void splitsGridBagViewsDefaultLayout() {
        MStringTokenizer t = new MStringTokenizer(":1:1:M:0:0:1:1:c:b:1:1");
        assertEquals(':', t.getSeparatorChar());
        // With no escape character given, it reports '\0'.
        assertEquals('\0', t.getEscapeChar());
        assertArrayEquals(new String[] { "1", "1", "M", "0", "0", "1", "1", "c", "b", "1", "1" }, all(t));
        assertNull(t.nextToken());
    }

    @Test
    public void keepsEmptyTokens() {
        // The separator is '|', so the tokens are " a ", "", "7" and "".
        MStringTokenizer t = new MStringTokenizer("| a ||7|");
        assertEquals("a", t.trimNextToken());
        // The empty token falls back to the default of 5.
        assertEquals(5, t.nextIntDefault(5));
        assertEquals(7, t.nextIntDefault(5));
        assertEquals("", t.nextToken());
        assertFalse(t.hasMoreTokens());
        // Past the end, the trimming and int readers give their defaults instead of null.
        assertEquals("def", t.trimNextToken("def"));
        assertEquals(3, t.nextIntDefault(3));
        assertEquals(0, all(new MStringTokenizer("")).length);
        assertEquals(0, all(new MStringTokenizer(null)).length);
    }

    @Test
    public void backGivesTheLastTokenAgainButNothingAfterTheEnd() {
        MStringTokenizer t = new MStringTokenizer(":a:b");
        assertEquals("a", t.nextToken());
        // Position 3 is the start of the next token "b" in ":a:b", and back returns to 1, where
        // "a" starts.
        assertEquals(3, t.getPosition());
        t.back();
        assertEquals(1, t.getPosition());
        assertEquals("a", t.nextToken());
        assertEquals("b", t.nextToken());
        assertNull(t.trimNextToken());
        t.back();
        assertNull(t.nextToken());
        // Position 4 is the input length. A back after the end does not bring back "b".
        assertEquals(4, t.getPosition());
    }

    @Test
    public void nextTokenRunsOnOverSeparators() {
        MStringTokenizer t = new MStringTokenizer(":L:C:C{smiles}:x");
        assertEquals("L", t.nextToken());
        // With n = 1, the token runs on over one separator, so "C:C{smiles}" stays whole.
        assertEquals("C:C{smiles}", t.nextToken(1));
        assertEquals("x", t.nextToken());
    }

    @Test
    public void escapedSeparatorStaysInTheToken() {
        MStringTokenizer t = new MStringTokenizer(":a\\:b:F/C=C\\F", '\\');
        assertEquals('\\', t.getEscapeChar());
        // The escape is dropped before a separator but kept before any other character, as in the
        // "\F" here.
        assertArrayEquals(new String[] { "a:b", "F/C=C\\F" }, all(t));
    }
}
