/*
 * Checks that a view canvas rotates a copy of the molecule it shows. It tracks a two-atom
 * molecule's centre through two quarter turns about the z axis, and confirms that the document's
 * atoms keep their coordinates.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ViewCanvasTest {

    /**
     * The 1e-9 tolerance absorbs rounding from the sine and cosine of the rotation.
     */
    private static void assertPoint(double x, double y, double z, DPoint3 p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
        assertEquals(z, p.z, 1e-9);
    }

    @Test
    public void transformRotatesACopyOfTheMolecule() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom("C", 0, 0, 0);
        MolAtom b = new MolAtom("O", 2, 0, 0);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b, 1));
        MDocument doc = new MDocument(m);
        ViewCanvas canvas = new ViewCanvas();
        canvas.setDocument(doc, new MolPainter(new MolPainterCommon()), 0);
        DPoint3 c = new DPoint3();
        canvas.calcTransformedCenter(c);
        // With atoms at x = 0 and x = 2, the centre is (1, 0, 0).
        assertPoint(1, 0, 0, c);

        // a quarter turn about the z axis through the origin takes (1, 0) to (0, 1)
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, Math.PI / 2);
        t.setRotationCenter(new DPoint3());
        canvas.transform(t);
        canvas.calcTransformedCenter(c);
        assertPoint(0, 1, 0, c);
        // turns add up on the shown copy
        canvas.transform(t);
        canvas.calcTransformedCenter(c);
        // Two quarter turns make a half turn, taking (1, 0) to (-1, 0).
        assertPoint(-1, 0, 0, c);

        // the stored document keeps its coordinates
        assertPoint(2, 0, 0, new DPoint3(b.getX(), b.getY(), b.getZ()));
        assertEquals(1, canvas.getAnimLength());
    }
}
