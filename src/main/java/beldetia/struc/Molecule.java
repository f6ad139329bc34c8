package beldetia.struc;

import beldetia.core.util.BondTable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A molecule: atoms, bonds, a name and ordered data properties (SD fields). */
public class Molecule {
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private final MPropertyContainer properties = new MPropertyContainer();
    private String name = "";

    /** Reads one record of the given format ("mol", "sdf" or "smiles"). */
    public static Molecule fromFormat(String text, String format) throws IOException {
        return CdkBridge.read(text, format);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public void add(MolAtom atom) {
        atom.parent = this;
        atoms.add(atom);
    }

    public void add(MolBond bond) {
        bonds.add(bond);
    }

    public BondTable getBondTable() {
        return new BondTable(this);
    }

    /** The name, "" when it has none. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (name != null) ? name : "";
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.set(key, value);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String getPropertyKey(int i) {
        return properties.getKeys()[i];
    }

    /** The molecular weight, implicit hydrogens included. */
    public double getMass() {
        return CdkBridge.mass(this, false);
    }

    /** The monoisotopic mass. */
    public double getExactMass() {
        return CdkBridge.mass(this, true);
    }

    /** The formula in Hill order, e.g. C7H6O2. */
    public String getFormula() {
        return CdkBridge.formula(this);
    }

    /** True when an atom has more bonds and hydrogens than its element allows. */
    public boolean hasValenceError() {
        for (MolAtom a : atoms) {
            int[] allowed = CdkBridge.valences(a);
            if (allowed != null && CdkBridge.bondSum(this, a) + a.getImplicitHcount() > allowed[allowed.length - 1]) {
                return true;
            }
        }
        return false;
    }

    /** The molecule as "mol", "sdf" or "smiles" text; IllegalArgumentException for other formats. */
    public String toFormat(String format) {
        return CdkBridge.write(this, format);
    }

    /** The coordinate dimension: 0 when all atoms are at the origin, 3 when any has a z, else 2. */
    public int getDim() {
        int dim = 0;
        for (MolAtom a : atoms) {
            if (a.getZ() != 0) {
                return 3;
            }
            if (a.getX() != 0 || a.getY() != 0) {
                dim = 2;
            }
        }
        return dim;
    }

    /** A deep copy. */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = a.copy();
            map.put(a, c);
            m.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = new MolBond(map.get(b.getAtom1()), map.get(b.getAtom2()), b.getType());
            c.setSetSeq(b.getSetSeq());
            m.add(c);
        }
        m.name = name;
        for (String key : properties.getKeys()) {
            m.setProperty(key, properties.get(key));
        }
        return m;
    }
}
