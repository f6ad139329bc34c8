/*
 * Checks reading and writing through MolImporter, MolExporter and MFileFormatUtil. It covers
 * molfiles, multi-record SD files with data fields, multi-line SMILES text, a format named in
 * braces, round trips through mol, sdf and SMILES, and the exceptions for bad formats and input.
 * Hydrogen counts and formulas expected here follow the valence rule.
 */
package beldetia.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;

public class MolImporterTest {
    /** Acetic acid as a V2000 molfile. */
    static final String ACETIC = "acetic acid\n  test\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2990    2.2500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  2  4  2  0  0  0  0\nM  END\n";

    @Test
    public void readsMolfile() throws IOException {
        // With a null format, the text is still expected to be read as a molfile.
        Molecule m = MolImporter.importDoc(ACETIC, null).getMainMoleculeGraph();
        assertEquals("acetic acid", m.getName());
        assertEquals(4, m.getAtomCount());
        assertEquals("O", m.getAtom(3).getSymbol());
        // Indices are zero-based: atoms 3 and 1 are the carbonyl O and the central C, joined by
        // the file's "2 4 2" double bond.
        assertEquals(2, m.getBond(m.getBondTable().getBondIndex(3, 1)).getType());
        // Atoms 0 and 3 share no bond, so -1 is returned.
        assertEquals(-1, m.getBondTable().getBondIndex(0, 3));
        // The methyl carbon has one single bond, so valence 4 leaves 3 hydrogens.
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        // The implicit hydrogens are counted: three on the methyl and one on the OH give H4.
        assertEquals("C2H4O2", m.getFormula());
    }

    @Test
    public void emptyMolfileGivesEmptyDocument() throws IOException {
        // A block with zero atoms and bonds still has its M END line, so it reads as an empty
        // molecule rather than failing.
        String empty = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
        assertTrue(MolImporter.importDoc(empty, null).isEmpty());
    }

    @Test
    public void readsSdRecordsWithFields() throws IOException {
        // Two records follow; the second differs only in its title and has a single field.
        String sdf = ACETIC + "> <ID>\n17\n\n> <NOTE>\nline 1\nline 2\n\n$$$$\n"
            + ACETIC.replace("acetic acid", "second") + "> <ID>\n18\n\n$$$$\n\n";
        File file = File.createTempFile("records", ".sdf");
        file.deleteOnExit();
        Files.write(file.toPath(), sdf.getBytes("UTF-8"));
        MolImporter mi = new MolImporter(file, null);
        assertEquals("sdf", mi.getFormat());
        Molecule first = mi.nextDoc().getMainMoleculeGraph();
        // Fields keep file order, ID then NOTE, and NOTE's two lines are joined without a trailing
        // newline.
        assertEquals(2, first.getPropertyCount());
        assertEquals("ID", first.getPropertyKey(0));
        assertEquals("NOTE", first.getPropertyKey(1));
        assertEquals("line 1\nline 2", first.getProperty("NOTE"));
        // The same count is asserted again after the last record, so it must not change as records
        // are consumed.
        assertEquals(2, mi.getRecordCountMax());
        Molecule second = mi.nextDoc().getMainMoleculeGraph();
        assertEquals("second", second.getName());
        assertEquals("18", second.getProperty("ID"));
        // Past the last record, null is returned and the end flag is set.
        assertNull(mi.nextDoc());
        assertTrue(mi.isEndReached());
        assertEquals(2, mi.getRecordCountMax());
    }

    @Test
    public void readsSmilesLinesWithCoordinates() throws IOException {
        // The blank line yields no document, and the word after the SMILES becomes the first
        // molecule's name.
        MDocument[] docs = MolImporter.importDocs("c1ccccc1O phenol\n\nC#N\n", null);
        assertEquals(2, docs.length);
        Molecule phenol = docs[0].getMainMoleculeGraph();
        assertEquals("phenol", phenol.getName());
        // Seven heavy atoms and seven bonds (six in the ring plus C–O); hydrogens stay implicit.
        assertEquals(7, phenol.getAtomCount());
        assertEquals(7, phenol.getBondCount());
        // Layout on reading gives 2D coordinates with every z at 0.
        assertEquals(2, phenol.getDim());
        // Five ring CH hydrogens plus the OH hydrogen give H6.
        assertEquals("C6H6O", phenol.getFormula());
        // The triple bond of C#N is read as type 3.
        assertEquals(3, docs[1].getMainMoleculeGraph().getBond(0).getType());
    }

    @Test
    public void trailingFormatNamesTheFormat() throws IOException {
        // The "{smiles}" suffix names the format when the format argument is null.
        assertEquals("C2H6O", MolImporter.importDoc("CCO{smiles}", null).getMainMoleculeGraph().getFormula());
        // The braces part is split from the text first; its format name is then split from what
        // follows the colon.
        String[] split = MFileFormatUtil.splitFileAndOptions("CCO{smiles:a}");
        assertEquals("CCO", split[0]);
        assertEquals("smiles", MFileFormatUtil.splitFormatAndOptions(split[1])[0]);
        // An unknown name gives an empty array rather than null.
        assertEquals(0, MFileFormatUtil.findFormats("nosuch", 0, 0).length);
    }

    @Test
    public void writesAndReadsBack() throws Exception {
        // Benzoic acid from SMILES, given one data field, is written and read back in each format.
        Molecule m = MolImporter.importDoc("OC(=O)c1ccccc1", null).getMainMoleculeGraph();
        m.setProperty("ID", "5");
        // Mol output carries the structure only; the field appears only in the sdf output.
        Molecule fromMol = MolImporter.importDoc(MolExporter.exportToFormat(m, "mol"), null).getMainMoleculeGraph();
        assertEquals("C7H6O2", fromMol.getFormula());
        Molecule fromSdf = MolImporter.importDoc(MolExporter.exportToFormat(m, "sdf"), null).getMainMoleculeGraph();
        assertEquals("5", fromSdf.getProperty("ID"));
        // Aromatic bonds are kekulized before the SMILES is written, so the formula survives the
        // round trip.
        String smiles = MFileFormatUtil.convertToSmilingFormat(m)[0];
        assertEquals("C7H6O2", MolImporter.importDoc(smiles, "smiles").getMainMoleculeGraph().getFormula());
    }

    @Test(expected = beldetia.marvin.io.MolExportException.class)
    public void unknownExportFormatFails() throws Exception {
        // The empty molecule converts without error, so the failure comes only from the rejected
        // format name.
        MolExporter.exportToFormat(new Molecule(), "name");
    }

    @Test(expected = IOException.class)
    public void unreadableTextFails() throws IOException {
        // Text that is neither a molfile nor parseable SMILES must raise IOException.
        MolImporter.importDoc("this is no molecule", null);
    }

    @Test(expected = IOException.class)
    public void brokenMolfileFails() throws IOException {
        // Replacing a bond's atom index with "x" corrupts the bond block, and the reader's failure
        // reaches the caller as IOException.
        MolImporter.importDoc(ACETIC.replace("  2  4  2", "  2  x  2"), null);
    }
}
