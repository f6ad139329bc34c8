package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item bound to an action: it shows the action's Action.SELECTED_KEY value and
 * sets it when clicked (the action must hold a Boolean under that key).
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem {
    private static final long serialVersionUID = 1L;

    public ActionCheckBoxMenuItem(Action action) {
        super(action);
    }
}
