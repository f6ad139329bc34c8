/*
 * Checks MolPainter's scale fitting and its per-set colour and visibility. The molecules are built
 * by hand with chosen coordinates, and the results are measured by counting the red or dark pixels
 * in bands of rows of a 200 by 200 image.
 */
package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MolPainterTest {

    /**
     * Adds a carbon at (x, y, 0) with the given set number and returns it so that bonds can be
     * made between atoms.
     */
    private static MolAtom atom(Molecule m, double x, double y, int set) {
        MolAtom a = new MolAtom("C", x, y, 0);
        a.setSetSeq(set);
        m.add(a);
        return a;
    }

    @Test
    public void maxScaleFitsBoundsWithHalfABondAround() {
        Molecule m = new Molecule();
        m.add(new MolBond(atom(m, 0, 0, 0), atom(m, 3, 0, 0), 1));
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setBoundsFor(new MDocument(m));
        // width 3 + 2 * 0.75 = 4.5 units into 90 pixels; height 1.5 units into 60 pixels
        assertEquals(20.0, p.maxScale(new Dimension(90, 60)), 1e-9);
        // The fit here would be 1000 / 4.5, about 222, but the scale is capped at 28.
        assertEquals(28.0, p.maxScale(new Dimension(1000, 1000)), 1e-9);
    }

    /** Counts the pixels in rows y0..y1 that pass the test. */
    private static int count(BufferedImage img, int y0, int y1, boolean red) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                Color c = new Color(img.getRGB(x, y));
                // Red needs a red channel above 200 and dark needs one below 100, so no pixel is
                // counted as both.
                boolean isRed = c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
                boolean isDark = c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100;
                if (red ? isRed : isDark) {
                    n++;
                }
            }
        }
        return n;
    }

    private static BufferedImage draw(MolPainter p, MDocument doc) {
        // TYPE_INT_RGB has no alpha, so getRGB gives plain colours to classify.
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        p.paint(g, doc, null, new Rectangle(0, 0, 200, 200));
        g.dispose();
        return img;
    }

    @Test
    public void hiddenSetIsNotDrawnAndColouredSetIsDrawnInItsColour() {
        Molecule m = new Molecule();
        m.add(new MolBond(atom(m, 0, 0, 1), atom(m, 1.5, 0, 1), 1));
        // The second bond is double and three units away, in set 2.
        m.add(new MolBond(atom(m, 0, -3, 2), atom(m, 1.5, -3, 2), 2));
        MDocument doc = new MDocument(m);
        MolPainterCommon common = new MolPainterCommon();
        common.setAtomSetColor(1, Color.red);
        common.setAtomSetVisible(2, false);
        MolPainter p = new MolPainter(common);
        // At 28 pixels per unit, the three-unit gap becomes 84 pixels, which is 142 - 58.
        p.setScale(28);
        // set 1 is drawn at y = 58, set 2 at y = 142
        BufferedImage img = draw(p, doc);
        assertTrue(count(img, 0, 100, true) > 20);
        // With set 2 hidden, not a single dark pixel is drawn in the lower half.
        assertEquals(0, count(img, 100, 200, false));
        common.setAtomSetVisible(2, true);
        img = draw(p, doc);
        assertTrue(count(img, 100, 200, false) > 20);
        // Only set 1 is coloured red, so set 2, once shown, is drawn with no red pixels.
        assertEquals(0, count(img, 100, 200, true));
    }
}
