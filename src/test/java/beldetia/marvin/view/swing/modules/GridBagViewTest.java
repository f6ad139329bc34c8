/*
 * Checks keyboard, wheel and click handling of the grid view. setUp builds four one-molecule
 * records shown one row at a time. The press helper delivers a key to every key listener of the
 * panel on the event thread and returns the record at the top left. With no selection, keys scroll
 * the view; with a selection, they move it and scroll it into view. Two more tests build their own
 * hosts: one for a header row over three columns with link buttons, per-cell enabling and wheel
 * scrolling, and one for a cell of text only that still gets a width.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.applet.TestHost;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Moving through four records shown one at a time, and grids of other layouts. Runs under xvfb-run. */
public class GridBagViewTest {
    private TestHost host;
    private ViewPanel p;

    @Before
    public void setUp() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rows", "4");
        params.put("visibleRows", "1");
        // Takes the first i+2 characters of "|CCCC", so cells 0 to 3 hold chains of one to four
        // carbons.
        for (int i = 0; i < 4; i++) {
            params.put("cell" + i, "|CCCC".substring(0, i + 2));
        }
        host = new TestHost(params);
        p = host.panel();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    /** Presses the key on the panel; returns the first record in view. */
    private int press(int key) throws Exception {
        // Each listener's keyPressed is called directly with a pressed event, on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            for (KeyListener l : p.getKeyListeners()) {
                l.keyPressed(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
            }
        });
        host.settle();
        return p.getViewHandler().getTopLeft();
    }

    @Test
    public void keysScrollWhenNoCellIsSelected() throws Exception {
        // With one row visible, Down and Page Down each move by one record, and End goes to the
        // last, record 3. Down at the end stays on 3, and Home goes back to 0.
        assertEquals(1, press(KeyEvent.VK_DOWN));
        assertEquals(2, press(KeyEvent.VK_PAGE_DOWN));
        assertEquals(3, press(KeyEvent.VK_END));
        assertEquals(3, press(KeyEvent.VK_DOWN));
        assertEquals(0, press(KeyEvent.VK_HOME));
    }

    @Test
    public void keysMoveTheSelectedCellIntoView() throws Exception {
        // With cell 0 selected, keys move the selection, and the top-left record follows it.
        host.applet.setSelectedIndex(0);
        assertEquals(1, press(KeyEvent.VK_DOWN));
        assertEquals(1, p.getSelectedCellIndex());
        assertEquals(3, press(KeyEvent.VK_END));
        assertEquals(3, p.getSelectedCellIndex());
        assertEquals(2, press(KeyEvent.VK_UP));
        assertEquals(2, p.getSelectedCellIndex());
    }

    /**
     * A header row (molecule, label, image, button) over three columns, two of them in view, and
     * one of two data rows in view.
     */
    @Test
    public void headerRowWiderThanTheView() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rows", "3");
        params.put("cols", "3");
        params.put("visibleRows", "2");
        params.put("visibleCols", "2");
        params.put("layoutH", ":1:4:M:0:0:L:0:1:I:0:2:B:0:3");
        params.put("paramH", ":M:100:60:L:12:I:B:12:Header:hdrframe");
        params.put("layout", ":1:4:M:0:0:L:0:1:B:0:2:C:0:3");
        params.put("param", ":M:200:120:L:12:B:12:Data:dataframe:C:12:Check");
        for (int i = 0; i < 3; i++) {
            // Cells 0 to 2 form the header row and cells 3 to 5 the data rows. Only data record 1
            // gets the two "js:" values.
            params.put("cell" + i, "|CCO|H" + i + "||||Go|%|h" + i + ".html");
            params.put("cell" + (i + 3), "|CCN|D" + i + "|Go|%|d" + i + ".html|off|on|0|" + (i == 1 ? "js:off()|js:on()" : "|"));
        }
        TestHost h = new TestHost(params);
        try {
            h.show(700, 300);
            GridBagView view = (GridBagView) h.panel().getViewHandler();
            // Clicks the second Header button and the first Data button. Each click records its
            // link and target frame, which are checked in order.
            h.click("Header", 1);
            h.click("Data", 0);
            assertEquals(h.shown.toString(), 2, h.shown.size());
            assertTrue(h.shown.get(0), h.shown.get(0).endsWith("h1.html hdrframe"));
            assertTrue(h.shown.get(1), h.shown.get(1).endsWith("d0.html dataframe"));

            // a table task disables the cells while it runs, then restores them
            SwingUtilities.invokeAndWait(() -> {
                view.setTableContentsEnabled(false);
                view.setTableContentsEnabled(true);
            });
            List<MolButton> checkboxes = h.buttons("Check");
            // Re-enabling restores each cell's own state instead of enabling every cell: checkbox
            // 0 stays off while checkbox 1 is on.
            assertFalse(checkboxes.get(0).isEnabled());
            assertTrue(checkboxes.get(1).isEnabled());

            // the bar starts at the first data row, so a wheel notch shows the second
            SwingUtilities.invokeAndWait(() -> h.panel().dispatchEvent(new MouseWheelEvent(h.panel(),
                MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
            h.settle();
            assertEquals(6, view.getTopLeft());
        } finally {
            h.destroy();
        }
    }

    @Test
    public void cellOfTextWithoutAMoleculeIsLaidOut() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("layout", ":1:1:T:0:0");
        params.put("param", ":T:12:10:r");
        TestHost h = new TestHost(params);
        try {
            h.show(300, 200);
            // A cell with only a text field and no molecule still gets a nonzero width once the
            // panel is shown.
            assertTrue(h.panel().getComponent(0).getWidth() > 0);
        } finally {
            h.destroy();
        }
    }
}
