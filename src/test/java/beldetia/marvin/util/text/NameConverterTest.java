/*
 * Checks that convertToSimpleText removes sub and sup tags in either case and with attributes, but
 * leaves other tags such as b.
 */
package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameConverterTest {

    @Test
    public void subAndSuperscriptsBecomePlain() {
        assertEquals("C2H6O", NameConverter.convertToSimpleText("C<sub>2</sub>H<SUB>6</SUB>O"));
        assertEquals("<b>Fe3+</b>", NameConverter.convertToSimpleText("<b>Fe<sup class=\"c\">3+</sup></b>"));
    }
}
