package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.applet.TestHost;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Moving through four records shown one at a time, with the keys. Runs under xvfb-run. */
public class GridBagViewTest {
    private TestHost host;
    private ViewPanel p;

    @Before
    public void setUp() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rows", "4");
        params.put("visibleRows", "1");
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
        assertEquals(1, press(KeyEvent.VK_DOWN));
        assertEquals(2, press(KeyEvent.VK_PAGE_DOWN));
        assertEquals(3, press(KeyEvent.VK_END));
        assertEquals(3, press(KeyEvent.VK_DOWN));
        assertEquals(0, press(KeyEvent.VK_HOME));
    }

    @Test
    public void keysMoveTheSelectedCellIntoView() throws Exception {
        host.applet.setSelectedIndex(0);
        assertEquals(1, press(KeyEvent.VK_DOWN));
        assertEquals(1, p.getSelectedCellIndex());
        assertEquals(3, press(KeyEvent.VK_END));
        assertEquals(3, p.getSelectedCellIndex());
        assertEquals(2, press(KeyEvent.VK_UP));
        assertEquals(2, p.getSelectedCellIndex());
    }
}
