/*
 * Drives JMView's page-facing methods on a grid built by TestHost, and checks the results through
 * the panel's documents, its painter settings and what reached the page. setUp loads the
 * properties into a map, replaces two cell records, starts and shows the host, and only then
 * redirects System.out and System.err. Output made while starting is therefore not captured, and
 * each test sees only its own printed scripts and errors. tearDown restores both streams before
 * destroying the host.
 */
package beldetia.marvin.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The page's calls on JMView, started as the example host starts it on example/grid.properties
 * (cell 1's checkbox given as selected, cell 3 left without a molecule). Runs under xvfb-run.
 */
public class JMViewTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The original streams are kept so that tearDown can put them back after each test.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private TestHost host;
    private JMView v;

    @Before
    public void setUp() throws Exception {
        // Properties are copied into a plain map because TestHost takes a Map of strings.
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("example/grid.properties")) {
            p.load(in);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String key : p.stringPropertyNames()) {
            params.put(key, p.getProperty(key));
        }
        params.remove("cell3");
        // The fields are separated by '|'. Later tests rely on this record giving a 14-atom
        // C8H10N4O2 molecule, a checked box and cell 1 animated from the start.
        params.put("cell1", "|Caffeine|CN1C=NC2=C1C(=O)N(C(=O)N2C)C||||Off|On|1|||spins from the start");
        host = new TestHost(params);
        v = host.applet;
        host.show(640, 680);
        // Autoflush is on, so whatever is printed is in the buffers by the time page() or
        // err.toString() reads them.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        System.setErr(stderr);
        host.destroy();
    }

    /** What reached the page: shown documents and printed scripts. */
    private String page() {
        // shown is a List, so its bracketed toString is joined with the captured stdout, and one
        // contains() check covers both.
        return host.shown + out.toString();
    }

    private Molecule mol(int i) {
        // Reads the molecule straight from the panel's document, bypassing JMView, to check where
        // a setter stored its value.
        return host.panel().getDocument(i).getMainMoleculeGraph();
    }

    @Test
    public void setMAndSetMolTakeSmilesAndMolfiles() throws Exception {
        // Only the three heavy atoms of CCO are counted; implicit hydrogens are not.
        v.setM(1, "CCO");
        assertEquals(3, v.getAtomCount(1));
        // setMol with no index lands in cell 0. Cell 2's molfile is ethanol, and turning its O
        // into N gives C2H7N, because nitrogen takes one more hydrogen.
        v.setMol(v.getM(2, "mol").replace(" O ", " N "));
        assertEquals("C2H7N", v.getMolFormula(0));
        // An empty string clears the cell, so it then reports empty.
        v.setM(2, "");
        assertTrue(v.isEmpty(2));
        assertFalse(v.isEmpty(1));
    }

    @Test
    public void getMWritesMolfileAndSmilesAndUnknownFormatGivesEmpty() {
        assertTrue(v.getM(2, "mol").contains("V2000"));
        v.setM(1, v.getM(2, "smiles"));
        assertEquals("C2H6O", v.getMolFormula(1));
        // An unknown format gives an empty string rather than an exception.
        assertEquals("", v.getM(2, "nosuchformat"));
    }

    @Test
    public void callsOnAnEmptyCellGiveTheDefaults() {
        assertTrue(v.isEmpty(3));
        assertEquals("", v.getM(3, "smiles"));
        assertEquals(0, v.getMPropertyCount(3));
        assertEquals(0, v.getAtomCount(3));
        assertEquals(0.0, v.getMolMass(3), 0);
        assertEquals("", v.getMolFormula(3));
        assertFalse(v.hasValenceError(3));
        assertNull(v.getAtomAlias(3, 0));
        assertFalse(v.isSelected(3, 0));
        // a cell past the last record has no document at all
        assertEquals("", v.getM(7, "mol"));
        assertEquals(0.0, v.getMolExactMass(7), 0);
        assertEquals("", v.evaluateChemicalTerms("mass()", 7));
        assertNull(v.getAtomAlias(7, 0));
        assertEquals("", v.getAtomExtraLabel(7, 0));
        assertFalse(v.isSelected(7, 0));
    }

    @Test
    public void propertiesAreSetCountedAndNamed() {
        v.setMProperty(0, "id", "42");
        assertEquals("42", v.getMProperty(0, "id"));
        assertEquals(1, v.getMPropertyCount(0));
        assertEquals("id", v.getMPropertyKey(0, 0));
        // Cell 3 has no molecule, but a property set on it can still be read back.
        v.setMProperty(3, "note", "empty");
        assertEquals("empty", v.getMProperty(3, "note"));
    }

    @Test
    public void aliasAndExtraLabelGoOnTheAtom() {
        v.setAtomAlias(0, 1, "R1");
        v.setAtomExtraLabel(0, 2, "*");
        assertEquals("R1", v.getAtomAlias(0, 1));
        assertEquals("*", v.getAtomExtraLabel(0, 2));
        // The alias is stored on the atom itself, not kept only by the view.
        assertEquals("R1", mol(0).getAtom(1).getAliasstr());
    }

    @Test
    public void badAtomIndexPrintsAndChangesNothing() {
        String before = v.getM(0, "mol");
        // Benzene has atoms 0 to 5, so 6 is one past the end and -1 is below it. Each call prints
        // an error to stderr and leaves the molecule unchanged.
        v.setAtomAlias(0, 6, "R9");
        v.setAtomExtraLabel(0, -1, "x");
        assertTrue(err.toString().contains("setAtomAlias: invalid atom index 6"));
        assertTrue(err.toString().contains("setAtomExtraLabel: invalid atom index -1"));
        assertEquals(before, v.getM(0, "mol"));
        // Reading an extra label at the invalid index also gives the empty default.
        assertEquals("", v.getAtomExtraLabel(0, 6));
    }

    @Test
    public void chemistryComesFromTheMolecule() {
        assertEquals(14, v.getAtomCount(1));
        assertEquals("C8H10N4O2", v.getMolFormula(1));
        assertEquals(194.19, v.getMolMass(1), 0.01);
        assertEquals(194.0804, v.getMolExactMass(1), 0.001);
        assertFalse(v.hasValenceError(1));
        // The second carbon has six carbon neighbours (one before, four branches, one after),
        // which is more than carbon's valence of 4.
        v.setM(1, "CC(C)(C)(C)(C)C");
        assertTrue(v.hasValenceError(1));
        assertEquals("C6H6", v.evaluateChemicalTerms("formula()", 0));
        // A term that cannot be evaluated returns a message starting "Cannot evaluate" rather than
        // throwing.
        assertTrue(v.evaluateChemicalTerms("logP()", 0).startsWith("Cannot evaluate"));
    }

    @Test
    public void labelTextAndCheckboxOfACell() {
        assertEquals("Benzene", v.getL(0));
        assertEquals("C6H6, aromatic", v.getT(0));
        assertFalse(v.getC(0));
        assertTrue(v.getC(1));
        v.setL(0, "Ring");
        v.setT(0, "six carbons");
        v.setC(0, true);
        assertEquals("Ring", v.getL(0));
        assertEquals("six carbons", v.getT(0));
        assertTrue(v.getC(0));
    }

    @Test
    public void setActionBIsRunByTheButton() throws Exception {
        v.setActionB(0, "js:pressed(0)");
        // Buttons are collected cell by cell, so index 0 is cell 0's button with that tooltip.
        host.click("Runs a script", 0);
        assertTrue(page(), page().contains("pressed(0)"));
        assertFalse(page().contains("alert("));
    }

    @Test
    public void setActionCIsRunByTheCheckbox() throws Exception {
        v.setActionC(0, true, "js:checked(0)");
        host.click("Spins the molecule", 0);
        assertTrue(v.getC(0));
        assertTrue(page(), page().contains("checked(0)"));
        // The checkbox runs the script that was set, and the spin call does not reach the page.
        assertFalse(page().contains("spin(0,true)"));
    }

    @Test
    public void atomsAreSelected() {
        assertTrue(v.selectAtom(1, 3, true));
        assertTrue(v.isSelected(1, 3));
        assertFalse(v.isSelected(1, 2));
        // selectAllAtoms also returns true, and it selects atoms that were never selected one by
        // one, such as atom 2.
        assertTrue(v.selectAllAtoms(1, true));
        assertTrue(v.isSelected(1, 2));
        v.selectAllAtoms(1, false);
        assertFalse(v.isSelected(1, 3));
    }

    @Test
    public void atomAndBondSets() {
        // The ints are RGB values, and Color compares by RGB, so 0xFF0000 equals Color.red.
        v.setAtomSetColor(2, 0xFF0000);
        v.setBondSetColor(2, 0x00FF00);
        assertEquals(Color.red, host.panel().painterCommon.getAtomSetColor(2));
        assertEquals(Color.green, host.panel().painterCommon.getBondSetColor(2));
        v.setAtomSetVisible(2, false);
        assertFalse(v.isAtomSetVisible(2));
        // The arguments are cell, atom index and set number, so atom 1 of cell 2 goes into set 2.
        assertTrue(v.setAtomSetSeq(2, 1, 2));
        assertEquals(2, mol(2).getAtom(1).getSetSeq());
        assertTrue(v.setBondSetSeqAll(2, 1));
        // All bonds are first put in set 1, then only the bond between atoms 2 and 1 (bond 1) is
        // moved to set 2, so bond 0 keeps set 1.
        assertTrue(v.setBondSetSeq(2, 2, 1, 2));
        assertEquals(1, mol(2).getBond(0).getSetSeq());
        assertEquals(2, mol(2).getBond(1).getSetSeq());
    }

    @Test
    public void tabScales() {
        v.setM(1, "CCCCCCCCCCCCCCCCCCCC");
        // A 20-carbon chain is too long to reach the 28 pixel-per-unit cap, so its best scale is
        // strictly below 28.
        double best = v.getBestTabScale(1);
        assertTrue(best > 0 && best < 28);
        // tabScale is not set: the molecules are fitted to their cells
        assertEquals(best, v.getTabScale(1), best / 10);
        // With this chain in the grid, the no-argument form must give the same value as cell 1.
        assertEquals(best, v.getBestTabScale(), 1e-9);
    }

    @Test
    public void animateStopAndStart() {
        assertEquals("1", host.panel().getAnimated());
        // getAnimated lists the animated cells separated by commas, and animate adds cell 0 after
        // cell 1.
        v.animate("0");
        assertEquals("1,0", host.panel().getAnimated());
        v.stop();
        assertEquals("", host.panel().getAnimated());
        // start brings back only cell 1, the grid's own setting, not cell 0 added by animate.
        v.start();
        assertEquals("1", host.panel().getAnimated());
    }

    @Test
    public void clicksOnAMoleculeAreReportedToThePage() throws Exception {
        Component canvas = host.panel().getCanvas(2);
        for (int button : new int[] { MouseEvent.BUTTON1, MouseEvent.BUTTON3 }) {
            // invokeAndWait runs each click on the event thread and waits for it, so the page
            // output is complete before the assertions.
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(
                new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 6, 1, false, button)));
        }
        assertTrue(page(), page().contains("mouseEvent('leftClick,x:5,y:6')"));
        assertTrue(page(), page().contains("mouseEvent('rightClick,x:5,y:6')"));
        // Clicking on cell 2's canvas also makes it the selected cell.
        assertEquals(2, v.getSelectedIndex());
    }
}
