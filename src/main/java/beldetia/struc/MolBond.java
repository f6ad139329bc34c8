/*
 * Holds a bond as two fixed atom references and a fixed type; only the set number changes after
 * construction.
 */
package beldetia.struc;

/** A bond between two atoms: type 1, 2, 3 (order) or 4 (aromatic). */
public class MolBond {
    private final MolAtom atom1;
    private final MolAtom atom2;
    private final int type;
    private int setSeq;

    /**
     * The parameter named order is stored as the type, so 4 means aromatic, not a fourth bond
     * order.
     */
    public MolBond(MolAtom a1, MolAtom a2, int order) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.type = order;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getType() {
        return type;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }
}
