/*
 * Checks the view panel's parameter and cell rules through the applet object that hosts it. setUp
 * builds a panel of one row and two columns with cells taken from parameters, and records every
 * property change whose name starts with "doc". The tests cover case-insensitive parameters that
 * set properties override, where setMol and addMol place molecules, pasting from the clipboard
 * into cells, doc events for changed cells, and text that cannot be read leaving its cell as it
 * was.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.applet.JMView;
import beldetia.marvin.applet.TestHost;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The panel's own rules, through JMView as a page hosts it. Runs under xvfb-run. */
public class ViewPanelTest {
    /**
     * Filled by the listener added in setUp, in the order the events fire.
     */
    private final List<String> docEvents = new ArrayList<String>();
    private TestHost host;
    private JMView applet;
    private ViewPanel panel;

    @Before
    public void setUp() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rows", "1");
        params.put("cols", "2");
        // Gives cell 0 two atoms and cell 1 three, as the first test asserts.
        params.put("cell0", "|CC");
        params.put("cell1_0", "CCC");
        host = new TestHost(params);
        applet = host.applet;
        panel = host.panel();
        panel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().startsWith("doc")) {
                    docEvents.add(e.getPropertyName());
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    @Test
    public void cellsComeFromTheParameters() {
        assertEquals(2, applet.getCellCount());
        assertEquals(2, applet.getAtomCount(0));
        assertEquals(3, applet.getAtomCount(1));
    }

    @Test
    public void parametersAreCaseInsensitiveAndPropertiesComeFirst() throws Exception {
        assertEquals("2", panel.getParameter("Cols"));
        assertEquals(2, panel.getColumnCount());
        Properties props = new Properties();
        props.setProperty("COLS", "3");
        // Runs on the event thread, and "COLS" in a different case still replaces the cols value.
        SwingUtilities.invokeAndWait(() -> panel.setProperties(props));
        assertEquals(3, panel.getColumnCount());
        assertEquals("1", panel.getParameter("ROWS"));
    }

    @Test
    public void minusOneIsTheSelectedCellOrTheFirst() throws Exception {
        // With no cell selected, setMol fills cell 0. After cell 1 is selected, it fills cell 1
        // and leaves cell 0 alone.
        applet.setMol("CCCC");
        assertEquals(4, applet.getAtomCount(0));
        applet.setSelectedIndex(1);
        assertEquals(1, applet.getSelectedIndex());
        applet.setMol("CCCCC");
        assertEquals(5, applet.getAtomCount(1));
        assertEquals(4, applet.getAtomCount(0));
    }

    @Test
    public void minusTwoAppendsARecord() throws Exception {
        // addMol adds a third record instead of replacing an existing one.
        applet.addMol("CCCCCC");
        assertEquals(3, panel.getMolCount());
        assertEquals(6, applet.getAtomCount(2));
        assertEquals(2, applet.getAtomCount(0));
    }

    /** Ctrl+V on the panel. */
    private void paste(String text) throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        Object paste = panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .get(KeyStroke.getKeyStroke("ctrl V"));
        SwingUtilities.invokeAndWait(() -> panel.getActionMap().get(paste).actionPerformed(
            new ActionEvent(panel, 0, null)));
        host.settle();
    }

    @Test
    public void pasteFillsCellsFromTheSelectedOneOrTheFirst() throws Exception {
        paste("CCCC");
        assertEquals(4, applet.getAtomCount(0));
        applet.setSelectedIndex(1);
        // Two lines fill the selected cell 1 and the next one, which appends a third record.
        paste("CCCCC\nCCCCCC");
        assertEquals(3, panel.getMolCount());
        assertEquals(4, applet.getAtomCount(0));
        assertEquals(5, applet.getAtomCount(1));
        assertEquals(6, applet.getAtomCount(2));
    }

    @Test
    public void aChangedCellFiresDocWithItsIndex() throws Exception {
        // The change to cell 1 fires doc1, and the appended record 2 fires doc2.
        applet.setM(1, "CCCC");
        applet.addMol("C");
        assertEquals("[doc1, doc2]", docEvents.toString());
    }

    @Test
    public void unreadableTextKeepsTheCell() throws Exception {
        // Text that does not parse leaves cell 0 with its two atoms, fires no doc event and
        // reports a message that names the cell.
        applet.setM(0, "C((");
        assertEquals(2, applet.getAtomCount(0));
        assertTrue(docEvents.isEmpty());
        assertTrue(host.messages.toString(), host.messages.get(0).startsWith("Cannot import molecule 0"));
    }
}
