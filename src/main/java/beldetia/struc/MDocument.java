/*
 * Wraps exactly one Molecule; every getter returns that same instance, and emptiness means it has
 * no atoms.
 */
package beldetia.struc;

/** A document holding one molecule. */
public class MDocument {
    private final Molecule mol;

    public MDocument(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMainMoleculeGraph() {
        return mol;
    }

    public Molecule getPrimaryMolecule() {
        return mol;
    }

    public Molecule[] getPrimaryMolecules() {
        return new Molecule[] { mol };
    }

    /**
     * For an atomless molecule this gives a zero-length array, while getPrimaryMolecules always
     * has one element.
     */
    public Molecule[] getAllNonEmptyMolecules() {
        return isEmpty() ? new Molecule[0] : new Molecule[] { mol };
    }

    /** True when the molecule has no atoms. */
    public boolean isEmpty() {
        return mol.getAtomCount() == 0;
    }
}
