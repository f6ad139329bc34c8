/*
 * A dialog driven through string-named callbacks that shows one cell's canvas on its own. The
 * order of calls matters: "setIndex" should come before "setTitle", since the fallback title reads
 * the index, and "init" installs the close handling that hands the index back to the panel.
 * "setViewCanvas" can be called again to swap the shown canvas.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * The window that shows one cell of a ViewPanel on its own. Closing it puts the cell back into
 * the panel.
 */
@SuppressWarnings("serial")
public class MViewFrame extends JDialog implements CallbackIface {

    private ViewPanel panel;
    /**
     * -1 until "setIndex" is called; a title made before then reads "Record 0".
     */
    private int index = -1;
    private ViewCanvas canvas;

    public MViewFrame() {
    }

    public MViewFrame(Dialog owner) {
        super(owner);
    }

    public MViewFrame(Frame owner) {
        super(owner);
    }

    /**
     * "setIndex" (Integer), "setViewPanel" (ViewPanel), "init", "setTitle" (the MDocument: its
     * molecule's name, or the record number), "setViewCanvas" (the canvas to show).
     */
    public Object callback(String name, Object arg) {
        if ("setIndex".equals(name)) {
            index = ((Integer) arg).intValue();
        } else if ("setViewPanel".equals(name)) {
            panel = (ViewPanel) arg;
        } else if ("init".equals(name)) {
            getContentPane().setLayout(new BorderLayout());
            // The default close is switched off so that closing always goes through the listener
            // below, which tells the panel first and then disposes.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if (panel != null) {
                        // Mode 0 asks the panel to show this index in the grid again.
                        panel.setWinmode(0, index);
                    }
                    dispose();
                }
            });
        } else if ("setTitle".equals(name)) {
            Molecule mol = arg != null ? ((MDocument) arg).getMainMoleculeGraph() : null;
            String title = mol != null ? mol.getName() : null;
            // An empty or missing name falls back to the 1-based record number, e.g. index 4 gives
            // "Record 5".
            setTitle(title != null && title.length() > 0 ? title : "Record " + (index + 1));
        } else if ("setViewCanvas".equals(name)) {
            if (canvas != null) {
                // The old canvas is removed first, so that only one canvas is ever in the CENTER
                // position.
                getContentPane().remove(canvas);
            }
            canvas = (ViewCanvas) arg;
            // A size the caller already set is kept; the 400 by 350 default only fills in when
            // none was set.
            if (!canvas.isPreferredSizeSet()) {
                canvas.setPreferredSize(new Dimension(400, 350));
            }
            getContentPane().add(canvas, BorderLayout.CENTER);
        }
        return null;
    }
}
