/*
 * Drives the view panel's table support end to end through a test host that loads an SD file. It
 * checks the spreadsheet the panel opens with. It then uses the Table Options dialog, reached from
 * the popup menu, to switch to a grid view and back or to choose a subset of records, and checks
 * the resulting parameters and cell texts. Further tests cover a file longer than the first read,
 * spinning cells, the message for a missing file and pasting into a one-molecule panel. The
 * options helper opens the dialog on the event thread, polls until it shows, applies the edit,
 * presses the default button and then settles the host twice.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.applet.TestHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Test;

public class TableSupportTest {
    /**
     * Each test creates its own host, and tearDown destroys it.
     */
    private TestHost host;

    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    @Test
    public void sdFileShowsAsSpreadsheetThenAsMatrixOfTheChosenOptionsAndBack() throws Exception {
        host = new TestHost(Collections.singletonMap("file", "example/sample.sdf"));
        assertEquals("SpreadsheetView:#,M,|,T:$MolName,T:NAME,T:USE,T:MW",
                     host.panel().getViewHandler().getNameAndArgs());
        // Rows are compared without the Structure column, so "1 Benzene Benzene Solvent 78.11" is
        // the index, MolName, NAME, USE and MW.
        assertRows(new String[] {"#", "Structure", "MolName", "NAME", "USE", "MW"}, 12,
                   "1 Benzene Benzene Solvent 78.11", "12 Paracetamol Paracetamol Analgesic 151.16");

        // View index 1 selects the grid view (GridBagView, as asserted next), and three columns
        // are chosen with SMILES shown.
        options(d -> {
            ((JComboBox<?>) field(d, "View")).setSelectedIndex(1);
            ((JSpinner) field(d, "Columns")).setValue(3);
            ((AbstractButton) field(d, "Show SMILES")).setSelected(true);
        });
        ViewPanel p = host.panel();
        assertEquals("GridBagView", p.getViewHandler().getNameAndArgs());
        assertEquals(":7:1:L:0:0:1:1:c:h:0:0:M:1:0:1:1:c:b:1:1:T:2:0:1:1:nw:h:0:0"
                     + ":T:3:0:1:1:nw:h:0:0:T:4:0:3:1:nw:b:0:0", p.getParameter("layout"));
        assertEquals(":L:10b:M:64:64:T:12:10:r:T:10:10:r:T:10:10:r", p.getParameter("param"));
        assertEquals("3", p.getParameter("cols"));
        // Twelve records in three columns make four rows.
        assertEquals("4", p.getParameter("visiblerows"));
        assertEquals(12, p.getViewHandler().getCellCount());
        assertEquals("Paracetamol", p.getDocument(11).getMainMoleculeGraph().getName());
        // the texts of cell 0: name, SMILES, fields
        assertEquals("Benzene", p.getT(0));
        assertEquals("C1=CC=CC=C1", p.getT(1));
        assertEquals("NAME: Benzene\nUSE: Solvent\nMW: 78.11", p.getT(2));

        // Index 2 returns to the spreadsheet, and the SMILES option chosen earlier now adds a
        // SMILES column between MolName and NAME.
        options(d -> ((JComboBox<?>) field(d, "View")).setSelectedIndex(2));
        assertRows(new String[] {"#", "Structure", "MolName", "SMILES", "NAME", "USE", "MW"}, 12,
                   "1 Benzene", "12 Paracetamol");
    }

    @Test
    public void subsetShowsOnlyItsRecordsInBothViews() throws Exception {
        host = new TestHost(Collections.singletonMap("file", "example/sample.sdf"));
        // Starting at record 3 with a maximum of 4 keeps the records numbered 3 to 6 counting from
        // 1, that is Ethanol to Aspirin.
        options(d -> {
            ((JSpinner) field(d, "Start at record")).setValue(3);
            ((JSpinner) field(d, "Maximum size (0: all)")).setValue(4);
        });
        assertRows(new String[] {"#", "Structure", "MolName", "NAME", "USE", "MW"}, 4,
                   "3 Ethanol", "6 Aspirin");

        options(d -> ((JComboBox<?>) field(d, "View")).setSelectedIndex(1));
        ViewPanel p = host.panel();
        assertEquals(4, p.getViewHandler().getCellCount());
        assertEquals("Ethanol", p.getDocument(0).getMainMoleculeGraph().getName());
        assertEquals("Aspirin", p.getDocument(3).getMainMoleculeGraph().getName());
        // The label of subset cell 3 shows the record's number in the file, 6, not its index
        // within the subset.
        assertEquals("6", p.getL(3));
    }

    /** The matrix sizes itself by the records a file holds before they have all been read. */
    @Test
    public void matrixOfFileLongerThanTheFirstReadReachesItsEnd() throws Exception {
        // The temporary file holds five copies of the twelve-record sample, 60 records in all.
        File f = File.createTempFile("table", ".sdf");
        f.deleteOnExit();
        byte[] sample = Files.readAllBytes(new File("example/sample.sdf").toPath());
        for (int i = 0; i < 5; i++) {
            Files.write(f.toPath(), sample, StandardOpenOption.APPEND);
        }
        host = new TestHost(Collections.singletonMap("file", f.getPath()));
        options(d -> ((JComboBox<?>) field(d, "View")).setSelectedIndex(1));
        ViewHandler vh = host.panel().getViewHandler();
        assertEquals(60, vh.getCellCount());
        // Scrolling to the last cell runs on the event thread, and settle waits for the reading
        // and drawing that follow.
        SwingUtilities.invokeAndWait(() -> vh.setTopLeft(59));
        host.settle();
        assertEquals("Paracetamol", host.panel().getDocument(59).getMainMoleculeGraph().getName());
        assertEquals("60", host.panel().getL(59));
        // Once the end has been reached, the storage reports its size as final.
        assertTrue(vh.getStorage().isSizeFinal());
    }

    /** The spinning began on the one cell shown before the file was read. */
    @Test
    public void cellOfTheReadTableSpinsWithItsPopupItems() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("file", "example/sample.sdf");
        params.put("animate", "0");
        host = new TestHost(params);
        host.show(600, 600);
        options(d -> ((JComboBox<?>) field(d, "View")).setSelectedIndex(1));
        // Cell 0 is already spinning from the "animate" parameter, so asking for cell 5 gives the
        // list "0,5".
        host.panel().animate("5");
        assertEquals("0,5", host.panel().getAnimated());
        // The spin of cell 5 is stopped through its popup menu item.
        host.popupItem(5, "Stop spin");
    }

    @Test
    public void missingFileGivesTheTableMessage() throws Exception {
        host = new TestHost(Collections.singletonMap("file", "example/missing.sdf"));
        // Polls up to 50 times at 100 ms, about five seconds, until the load error message
        // arrives.
        for (int i = 0; i < 50 && host.messages.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, host.messages.size());
        String m = host.messages.get(0);
        assertTrue(m, m.startsWith("Error during molecule display: "));
        assertTrue(m, m.endsWith("\nCannot load structures from missing.sdf."));
    }

    @Test
    public void moleculePastedIntoAOneMoleculePanelBecomesTheTable() throws Exception {
        // A single cell parameter gives a panel with one molecule.
        host = new TestHost(Collections.singletonMap("cell0", "|CC"));
        ViewPanel p = host.panel();
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("c1ccccc1"), null);
        Object paste = p.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .get(KeyStroke.getKeyStroke("ctrl V"));
        // Looks up the action bound to Ctrl+V in the ancestor input map and fires it on the event
        // thread, as the key press would.
        SwingUtilities.invokeAndWait(() -> p.getActionMap().get(paste).actionPerformed(new ActionEvent(p, 0, null)));
        host.settle();
        host.settle();
        // After the paste, the table is one molecule cell holding the pasted benzene's six atoms.
        assertEquals(":2:1:M:0:0:1:1:c:b:1:1", p.getParameter("layout"));
        assertEquals(1, p.getMolCount());
        assertEquals(6, p.getDocument(0).getMainMoleculeGraph().getAtomCount());
    }

    /** Checks the spreadsheet's column names, row count and rows (texts joined by spaces). */
    private void assertRows(String[] columns, int rows, String first, String last)
            throws Exception {
        TableModel m = find(host.panel(), JTable.class).getModel();
        assertEquals(columns.length, m.getColumnCount());
        for (int c = 0; c < columns.length; c++) {
            assertEquals(columns[c], m.getColumnName(c));
        }
        assertEquals(rows, m.getRowCount());
        // First and last rows are checked by prefix, so trailing columns need not match.
        assertTrue(row(m, 0), row(m, 0).startsWith(first));
        assertTrue(row(m, rows - 1), row(m, rows - 1).startsWith(last));
    }

    /**
     * Joins column 0 and columns 2 onward with spaces, skipping column 1, the Structure column.
     */
    private static String row(TableModel m, int r) {
        StringBuilder sb = new StringBuilder().append(m.getValueAt(r, 0));
        for (int c = 2; c < m.getColumnCount(); c++) {
            sb.append(' ').append(m.getValueAt(r, c));
        }
        return sb.toString();
    }

    /**
     * Opens the options dialog from the Table submenu of the popup menu, edits it and presses
     * OK, then waits for the update.
     */
    private void options(Consumer<JDialog> edit) throws Exception {
        // The popup is built and clicked on the event thread. The first item of the first submenu
        // found is taken as the options entry.
        SwingUtilities.invokeLater(() -> {
            JPopupMenu popup = new JPopupMenu();
            host.panel().addPopupItems(popup);
            find(popup, JMenu.class).getItem(0).doClick();
        });
        JDialog dialog = null;
        // Polls up to 100 times every 50 ms for a showing dialog titled "Table Options". If none
        // appears, d stays null.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog
                        && "Table Options".equals(((JDialog) w).getTitle())) {
                    dialog = (JDialog) w;
                }
            }
        }
        final JDialog d = dialog;
        SwingUtilities.invokeAndWait(() -> {
            edit.accept(d);
            // The default button stands for OK.
            d.getRootPane().getDefaultButton().doClick();
        });
        host.settle();
        host.settle();
    }

    /** The component after the label in the dialog's form. */
    private static Component field(Container c, String label) {
        // Searches depth first. When a label with matching text is found, the component after it
        // in the same container is returned; otherwise the search goes into child containers. It
        // returns null when no label matches.
        for (Component x : c.getComponents()) {
            if (x instanceof JLabel && label.equals(((JLabel) x).getText())) {
                return c.getComponent(Arrays.asList(c.getComponents()).indexOf(x) + 1);
            }
            Component f = (x instanceof Container) ? field((Container) x, label) : null;
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first component of the given type in child order, or
     * null if there is none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                return type.cast(x);
            }
            T t = (x instanceof Container) ? find((Container) x, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
