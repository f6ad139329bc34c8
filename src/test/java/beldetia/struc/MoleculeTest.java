/*
 * Covers formula and mass values for a molecule read from SMILES, implicit hydrogens on a
 * hand-built molecule, valence-error detection, and a CTransform3D rotation about a point other
 * than the origin.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import org.junit.Test;

public class MoleculeTest {

    @Test
    public void formulaAndMasses() throws IOException {
        Molecule m = Molecule.fromFormat("OC(=O)c1ccccc1", "smiles");
        assertEquals("C7H6O2", m.getFormula());
        // Average mass is checked to 0.01 and exact mass to 0.0001.
        assertEquals(122.12, m.getMass(), 0.01);
        assertEquals(122.0368, m.getExactMass(), 0.0001);
    }

    @Test
    public void builtMoleculeGetsHydrogensByValence() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom("C", 0, 0, 0);
        MolAtom n = new MolAtom("N", 1.5, 0, 0);
        m.add(c);
        m.add(n);
        m.add(new MolBond(c, n, 2));
        // With a C=N double bond, carbon takes 2 implicit hydrogens and nitrogen takes 1, giving
        // CH3N.
        assertEquals("CH3N", m.getFormula());
        assertFalse(m.hasValenceError());
        n.setCharge(1);
        // A positive charge raises nitrogen's hydrogen count from 1 to 2.
        assertEquals(2, n.getImplicitHcount());
    }

    @Test
    public void valenceErrors() throws IOException {
        // Five bonds on carbon, and an oxygen with two double bonds.
        assertTrue(Molecule.fromFormat("CC(C)(C)(C)C", "smiles").hasValenceError());
        assertTrue(Molecule.fromFormat("C=O=C", "smiles").hasValenceError());
        // A four-bonded N+ and a phenolate O-, as well as a six-bonded sulfur, are expected to be
        // valid.
        assertFalse(Molecule.fromFormat("C[N+](C)(C)C.[O-]c1ccccc1", "smiles").hasValenceError());
        assertFalse(Molecule.fromFormat("CS(=O)(=O)O", "smiles").hasValenceError());
    }

    @Test
    public void rotationAboutCenter() {
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, Math.PI / 2);
        t.setRotationCenter(new DPoint3(1, 0, 0));
        DPoint3 p = new DPoint3(2, 0, 0);
        // Relative to the center, (2,0,0) is (1,0,0). A quarter turn about z gives (0,1,0), and
        // adding the center back gives (1,1,0).
        t.transform(p);
        assertEquals(1, p.x, 1e-9);
        assertEquals(1, p.y, 1e-9);
    }
}
