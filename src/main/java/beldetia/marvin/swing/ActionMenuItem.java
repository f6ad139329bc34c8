package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item that takes its text, tooltip and enabled state from an action and performs it.
 */
public class ActionMenuItem extends JMenuItem {
    private static final long serialVersionUID = 1L;

    public ActionMenuItem(Action action) {
        super(action);
    }
}
