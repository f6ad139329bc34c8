/*
 * Loads a single text cell, writes HTML formula text into it with setT, and locates the cell's
 * MEditorPane by walking the panel's components. On the event thread it selects the end of the
 * document and fires the action that the pane's input map binds to ctrl C. It then expects the
 * system clipboard to hold the selected characters only, without the sub tags. The host is
 * destroyed in finally, so a failed assertion still releases it.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.applet.TestHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Copying from a cell's HTML text. Runs under xvfb-run. */
public class MEditorPaneTest {

    /**
     * Depth-first search that returns the first MEditorPane in component order, or null if there
     * is none. The MEditorPane test comes before the Container test, so a matching pane is
     * returned instead of being searched into.
     */
    private static MEditorPane find(Container c) {
        for (Component x : c.getComponents()) {
            MEditorPane p = x instanceof MEditorPane ? (MEditorPane) x
                : x instanceof Container ? find((Container) x) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void ctrlCCopiesTheSelectionAsPlainText() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("layout", ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:c:h:0:0");
        params.put("param", ":M:100:100:T:12:0"); // 0 columns: an HTML text
        params.put("cell0", "|CCO|x");
        TestHost host = new TestHost(params);
        try {
            host.applet.setT(0, "C<sub>2</sub>H<sub>6</sub>O");
            MEditorPane pane = find(host.panel());
            // Swing components are meant to be used on the event dispatch thread. invokeAndWait
            // blocks until the copy has finished, so the clipboard is read only afterwards.
            SwingUtilities.invokeAndWait(() -> {
                // the document is "\nC2H6O": selects "H6O"
                pane.select(3, pane.getDocument().getLength());
                // The action is looked up through the key binding rather than calling copy(), so
                // the test covers what the keystroke actually does.
                Object copy = pane.getInputMap().get(KeyStroke.getKeyStroke("ctrl C"));
                pane.getActionMap().get(copy).actionPerformed(new ActionEvent(pane, 0, null));
            });
            assertEquals("H6O", Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor));
        } finally {
            host.destroy();
        }
    }
}
