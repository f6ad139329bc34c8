package beldetia.marvin.util;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Small helpers for Swing.
 */
public class SwingUtil {
    private SwingUtil() {
    }

    /**
     * Sets the action's name from the bundle's entry key, its tooltip from the entry
     * key + ".tooltip" when the bundle has one, and its accelerator when one is given.
     */
    public static void initAction(Action action, ResourceBundle bundle, String key,
                                  KeyStroke accelerator) {
        action.putValue(Action.NAME, bundle.getString(key));
        if (bundle.containsKey(key + ".tooltip")) {
            action.putValue(Action.SHORT_DESCRIPTION, bundle.getString(key + ".tooltip"));
        }
        if (accelerator != null) {
            action.putValue(Action.ACCELERATOR_KEY, accelerator);
        }
    }
}
