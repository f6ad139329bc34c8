/*
 * Moves molecules between this package's atom and bond model and CDK atom containers, so CDK can
 * parse and print molfiles, SD records and SMILES and compute formulas and masses. toCdk and
 * fromCdk are the two directions, and reading, writing, formula and mass all pass through one of
 * them. A small valence table gives the hydrogen count for atoms read without one, and the upper
 * bound used by the valence check. SMILES input gets 2D coordinates laid out on reading, while
 * molfile input keeps its own. SD data fields are parsed and written here by hand, outside CDK's
 * reader and writer.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/** Converts molecules to and from CDK, which reads, writes and weighs them. */
final class CdkBridge {
    /**
     * One silent builder is shared by every conversion to create CDK containers, atoms and bonds.
     */
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    /** Allowed valences of the elements checked; other elements are not checked. */
    private static final Map<String, int[]> VALENCES = new HashMap<String, int[]>();

    static {
        // Each row is a symbol followed by its allowed valences in ascending order. ruleHcount
        // relies on that order to pick the smallest valence that fits, and the valence check takes
        // the last entry as the maximum.
        String[] table = { "H 1", "B 3", "C 4", "N 3 5", "O 2", "F 1", "Si 4", "P 3 5", "S 2 4 6",
            "Cl 1 3 5 7", "Ge 4", "As 3 5", "Se 2 4 6", "Br 1 3 5 7", "Te 2 4 6", "I 1 3 5 7" };
        for (String row : table) {
            // For example, "S 2 4 6" yields key "S" with the array {2, 4, 6}.
            String[] s = row.split(" ");
            int[] v = new int[s.length - 1];
            for (int i = 1; i < s.length; i++) {
                v[i - 1] = Integer.parseInt(s[i]);
            }
            VALENCES.put(s[0], v);
        }
    }

    /**
     * No instances are made; every member is static.
     */
    private CdkBridge() {
    }

    /**
     * The allowed valences of an atom, null when unchecked. A charged atom counts as the element
     * with the same electrons: N+ as C, O- as F.
     */
    static int[] valences(MolAtom a) {
        // Subtracting the charge moves to the element with the same electron count: O with charge
        // -1 gives 8 - (-1) = 9, which is F, so {1}. Pseudo atoms (number 0) and atoms whose
        // shifted number would not stay positive give null. So does any element missing from the
        // table.
        int z = a.getAtno();
        return (z > 0 && z > a.getCharge()) ? VALENCES.get(Elements.ofNumber(z - a.getCharge()).symbol()) : null;
    }

    /** The sum of the bond orders at an atom, an aromatic bond counting 1.5, rounded up. */
    static int bondSum(Molecule mol, MolAtom a) {
        // Counting in half-bonds keeps an aromatic bond (3 halves) an integer; a single bond adds
        // 2 and a double adds 4.
        int halves = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // Atoms are matched by identity. Every bond is scanned on each call.
            if (b.getAtom1() == a || b.getAtom2() == a) {
                halves += (b.getType() == 4) ? 3 : 2 * b.getType();
            }
        }
        // Rounds up. A benzene carbon has two aromatic bonds, 6 halves, giving 3; adding a single
        // bond gives 8 halves, giving 4.
        return (halves + 1) / 2;
    }

    /** Hydrogens filling the atom up to its lowest allowed valence that its bonds do not exceed. */
    static int ruleHcount(Molecule mol, MolAtom a) {
        int[] allowed = valences(a);
        int sum = bondSum(mol, a);
        // Returns at the first allowed valence not below the bond sum. For N with sum 4, 3 is
        // skipped and 5 - 4 = 1 is returned. An unchecked atom, or bonds above every allowed
        // valence, gives 0.
        for (int i = 0; allowed != null && i < allowed.length; i++) {
            if (allowed[i] >= sum) {
                return allowed[i] - sum;
            }
        }
        return 0;
    }

    /**
     * The formula includes implicit hydrogens because toCdk sets a count on every atom.
     */
    static String formula(Molecule mol) {
        return MolecularFormulaManipulator.getString(formulaOf(mol));
    }

    /**
     * exact selects the monoisotopic mass; otherwise the average molecular weight is used.
     */
    static double mass(Molecule mol, boolean exact) {
        return MolecularFormulaManipulator.getMass(formulaOf(mol),
            exact ? MolecularFormulaManipulator.MonoIsotopic : MolecularFormulaManipulator.MolWeight);
    }

    /**
     * The molecule is converted anew on each call, so results follow its current atoms and bonds.
     */
    private static IMolecularFormula formulaOf(Molecule mol) {
        return MolecularFormulaManipulator.getMolecularFormula(toCdk(mol));
    }

    /** Reads one record: a molfile or SD record ("mol", "sdf") or a SMILES line with an optional name. */
    static Molecule read(String text, String format) throws IOException {
        try {
            if ("smiles".equals(format)) {
                // Splits at the first whitespace run. "c1ccccc1O phenol" gives the SMILES
                // "c1ccccc1O" and the name "phenol"; everything after that first run stays in the
                // name.
                String[] parts = text.trim().split("\\s+", 2);
                IAtomContainer ac = new SmilesParser(BUILDER).parseSmiles(parts[0]);
                // Layout is skipped for an empty parse. The generated 2D coordinates give the
                // molecule dimension 2.
                if (ac.getAtomCount() > 0) {
                    new StructureDiagramGenerator().generateCoordinates(ac);
                }
                Molecule mol = fromCdk(ac);
                mol.setName(parts.length > 1 ? parts[1] : "");
                return mol;
            }
            // Only the text through the line holding "M  END" goes to CDK's reader; anything after
            // it is SD data.
            int end = text.indexOf("M  END");
            if (end < 0) {
                throw new IOException("Not a molfile: no M  END line");
            }
            // Moves end past that line's newline. Without a newline, the whole text is taken.
            end = text.indexOf('\n', end);
            end = (end < 0) ? text.length() : end + 1;
            MDLV2000Reader reader = new MDLV2000Reader(new StringReader(text.substring(0, end)));
            Molecule mol = fromCdk(reader.read(BUILDER.newAtomContainer()));
            // The name is the first line of the record, trimmed.
            mol.setName(text.split("\r?\n", 2)[0].trim());
            // The rest after the M END line holds the data fields and the "$$$$" terminator.
            readFields(text.substring(end), mol);
            return mol;
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read the molecule: " + e, e);
        }
    }

    /** Reads SD data fields: a "> <key>" line, then value lines up to a blank line. */
    private static void readFields(String text, Molecule mol) {
        // A null key means a field header is being sought; a non-null key means value lines are
        // being collected.
        String key = null;
        StringBuilder value = new StringBuilder();
        // The added newline and the split limit of -1 ensure a final empty line, so the last field
        // is stored even without a closing blank line.
        for (String line : (text + "\n").split("\r?\n", -1)) {
            if (key == null) {
                int lt = line.indexOf('<');
                int gt = line.indexOf('>', lt + 1);
                // "> <ID>" gives the key "ID". Lines that match no header while no key is open,
                // such as "$$$$", are skipped.
                if (line.startsWith(">") && lt > 0 && gt > lt) {
                    key = line.substring(lt + 1, gt);
                }
            } else if (line.trim().length() == 0) {
                mol.setProperty(key, value.toString());
                key = null;
                value.setLength(0);
            } else {
                value.append(value.length() > 0 ? "\n" : "").append(line);
            }
        }
    }

    /** Writes "mol", "sdf" (with the data fields) or "smiles"; IllegalArgumentException otherwise. */
    static String write(Molecule mol, String format) {
        try {
            IAtomContainer ac = toCdk(mol);
            if ("smiles".equals(format)) {
                // Aromatic bonds come out of toCdk with UNSET order. If any are present, the whole
                // container is kekulized so each bond has a concrete order before the SMILES is
                // generated. Failure there arrives as CDKException.
                for (IBond b : ac.bonds()) {
                    if (b.getOrder() == IBond.Order.UNSET) {
                        Kekulization.kekulize(ac);
                        break;
                    }
                }
                // Unique gives a canonical SMILES, and aromatic atoms are written in lowercase.
                return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(ac);
            }
            // The format is checked only after conversion and the SMILES branch, so any other name
            // reaches here.
            if (!"mol".equals(format) && !"sdf".equals(format)) {
                throw new IllegalArgumentException("Unknown format: " + format);
            }
            StringWriter out = new StringWriter();
            MDLV2000Writer writer = new MDLV2000Writer(out);
            writer.write(ac);
            // Closing flushes the molfile into the buffer before data fields are appended.
            writer.close();
            if ("sdf".equals(format)) {
                // Fields are written in insertion order as header, value and blank line, the
                // layout readFields parses; "$$$$" closes the record.
                for (int i = 0; i < mol.getPropertyCount(); i++) {
                    String key = mol.getPropertyKey(i);
                    out.write("> <" + key + ">\n" + mol.getProperty(key) + "\n\n");
                }
                out.write("$$$$\n");
            }
            return out.toString();
        } catch (CDKException | IOException e) {
            // Checked failures become IllegalArgumentException, the same type as for an unknown
            // format.
            throw new IllegalArgumentException("Cannot write " + format + ": " + e.getMessage(), e);
        }
    }

    static IAtomContainer toCdk(Molecule mol) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        ac.setTitle(mol.getName());
        // 3D points are used only when some atom has a nonzero z. Otherwise 2D points are set,
        // even when every atom is at the origin.
        boolean threeD = mol.getDim() == 3;
        // Keyed by identity, so the bond loop finds the CDK atom built from each MolAtom.
        Map<MolAtom, IAtom> map = new IdentityHashMap<MolAtom, IAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // A symbol with atomic number 0 becomes a pseudo atom, which keeps a label that is not
            // an element.
            IAtom c = (a.getAtno() > 0) ? BUILDER.newInstance(IAtom.class, a.getSymbol())
                : BUILDER.newInstance(IPseudoAtom.class, a.getSymbol());
            c.setFormalCharge(a.getCharge());
            // getImplicitHcount fills an unset count by the valence rule, so CDK always receives a
            // hydrogen count.
            c.setImplicitHydrogenCount(a.getImplicitHcount());
            if (threeD) {
                c.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            } else {
                c.setPoint2d(new Point2d(a.getX(), a.getY()));
            }
            ac.addAtom(c);
            // The map stores the atom the container returns at index i, so bonds are built on the
            // container's own atom object.
            map.put(a, ac.getAtom(i));
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // Types 2 and 3 map directly, 4 maps to an aromatic bond with UNSET order, and
            // anything else, including 1, becomes SINGLE. The bond's end atoms are flagged
            // aromatic as well.
            int t = b.getType();
            IBond c = BUILDER.newInstance(IBond.class, map.get(b.getAtom1()), map.get(b.getAtom2()),
                t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE : t == 4 ? IBond.Order.UNSET : IBond.Order.SINGLE);
            if (t == 4) {
                c.setIsAromatic(true);
                c.getBegin().setIsAromatic(true);
                c.getEnd().setIsAromatic(true);
            }
            ac.addBond(c);
        }
        return ac;
    }

    private static Molecule fromCdk(IAtomContainer ac) {
        Molecule mol = new Molecule();
        for (IAtom c : ac.atoms()) {
            Point3d p3 = c.getPoint3d();
            Point2d p2 = c.getPoint2d();
            // 3D coordinates are preferred, then 2D with z 0; an atom with neither is placed at
            // the origin.
            MolAtom a = (p3 != null) ? new MolAtom(c.getSymbol(), p3.x, p3.y, p3.z)
                : (p2 != null) ? new MolAtom(c.getSymbol(), p2.x, p2.y, 0) : new MolAtom(c.getSymbol(), 0, 0, 0);
            // A missing charge becomes 0. A missing hydrogen count becomes -1, so MolAtom later
            // applies the valence rule.
            a.setCharge(c.getFormalCharge() != null ? c.getFormalCharge() : 0);
            a.setImplicitHcount(c.getImplicitHydrogenCount() != null ? c.getImplicitHydrogenCount() : -1);
            mol.add(a);
        }
        for (IBond c : ac.bonds()) {
            IBond.Order o = c.getOrder();
            // Aromatic bonds without a concrete order become type 4, and other unordered bonds
            // become 1. Bonds with a set order keep its number, so DOUBLE gives 2 even when the
            // bond is aromatic.
            int type = (c.isAromatic() && (o == null || o == IBond.Order.UNSET)) ? 4
                : (o == null || o == IBond.Order.UNSET) ? 1 : o.numeric();
            // Atoms were added in container order, so each end atom's container index is also its
            // index in mol.
            mol.add(new MolBond(mol.getAtom(ac.indexOf(c.getBegin())), mol.getAtom(ac.indexOf(c.getEnd())), type));
        }
        return mol;
    }
}
