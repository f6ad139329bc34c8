package beldetia.marvin.swing;

import java.util.ResourceBundle;

/**
 * The texts of the common actions and menus.
 */
public class BasicActions {
    /**
     * Action names, tooltips and labels (BasicActionsResources.properties).
     */
    public static final ResourceBundle RESOURCES =
            ResourceBundle.getBundle("beldetia.marvin.swing.BasicActionsResources");

    private BasicActions() {
    }
}
