package beldetia.marvin.common.swing.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.applet.TestHost;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The implicit hydrogen levels of a cell's popup menu. Runs under xvfb-run. */
public class ImplicitHActionsTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(Collections.singletonMap("cell0", "|CCO"));
        host.show(300, 300);
    }

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
        host.destroy();
    }

    /** Opens the popup menu of cell 0 and returns its item of that text. */
    private JMenuItem popupItem(String text) throws Exception {
        Component c = host.panel().getCanvas(0);
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        for (Component x : popup.getComponents()) {
            if (x instanceof JMenuItem && text.equals(((JMenuItem) x).getText())) {
                return (JMenuItem) x;
            }
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void levelChosenInThePopupBecomesThePanels() throws Exception {
        JMenuItem item = popupItem("On Hetero and Terminal");
        SwingUtilities.invokeAndWait(() -> item.doClick());
        // the items are listed from level 3 down
        assertEquals(2, host.panel().painterCommon.getImplicitH());
        assertTrue(popupItem("On Hetero and Terminal").isSelected());
    }
}
