package beldetia.core.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** Finds the bond between two atoms of a molecule. */
public class BondTable {
    private final Molecule mol;

    public BondTable(Molecule mol) {
        this.mol = mol;
    }

    /** The index of the bond between the atoms of the given indices, -1 when there is none. */
    public int getBondIndex(int atom1, int atom2) {
        MolAtom a1 = mol.getAtom(atom1);
        MolAtom a2 = mol.getAtom(atom2);
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if ((b.getAtom1() == a1 && b.getAtom2() == a2) || (b.getAtom1() == a2 && b.getAtom2() == a1)) {
                return i;
            }
        }
        return -1;
    }
}
