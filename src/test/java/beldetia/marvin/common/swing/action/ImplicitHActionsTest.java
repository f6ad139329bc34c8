/*
 * Opens cell 0's popup menu on a one-cell grid holding ethanol, clicks an implicit hydrogen level,
 * and checks that the level reaches the panel's painter and is shown as selected the next time the
 * menu is opened.
 */
package beldetia.marvin.common.swing.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.applet.TestHost;

import java.util.Collections;

import javax.swing.JMenuItem;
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
        host.destroy();
    }

    @Test
    public void levelChosenInThePopupBecomesThePanels() throws Exception {
        JMenuItem item = host.popupItem(0, "On Hetero and Terminal");
        // doClick runs on the event thread, as Swing components require.
        SwingUtilities.invokeAndWait(() -> item.doClick());
        // the items are listed from level 3 down
        assertEquals(2, host.panel().painterCommon.getImplicitH());
        // The popup is opened again, so the check reads the item's state as the menu rebuilds it
        // from the panel.
        assertTrue(host.popupItem(0, "On Hetero and Terminal").isSelected());
    }
}
