package beldetia.struc;

import org.openscience.cdk.config.Elements;

/** An atom: element symbol, coordinates, charge and display settings. */
public class MolAtom {
    private final String symbol;
    private double x;
    private double y;
    private double z;
    private int charge;
    private int implicitH = -1;
    private boolean selected;
    private int setSeq;
    private String aliasstr;
    private String extraLabel;
    Molecule parent;

    public MolAtom(String symbol, double x, double y, double z) {
        this.symbol = symbol;
        setXYZ(x, y, z);
    }

    public String getSymbol() {
        return symbol;
    }

    /** The atomic number, 0 for a symbol that is not an element. */
    public int getAtno() {
        return Elements.ofString(symbol).number();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /** The implicit hydrogens: as read from the input, else by the valence rule. */
    public int getImplicitHcount() {
        if (implicitH >= 0 || parent == null) {
            return Math.max(implicitH, 0);
        }
        return CdkBridge.ruleHcount(parent, this);
    }

    /** Sets the implicit hydrogen count; -1 leaves it to the valence rule. */
    void setImplicitHcount(int count) {
        implicitH = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The atom set number, 0 for the default set. */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    /** The text shown instead of the symbol, or null. */
    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    /** The label shown beside the atom, or null. */
    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String extraLabel) {
        this.extraLabel = extraLabel;
    }

    /** A copy of this atom without its molecule. */
    MolAtom copy() {
        MolAtom a = new MolAtom(symbol, x, y, z);
        a.charge = charge;
        a.implicitH = implicitH;
        a.selected = selected;
        a.setSeq = setSeq;
        a.aliasstr = aliasstr;
        a.extraLabel = extraLabel;
        return a;
    }
}
