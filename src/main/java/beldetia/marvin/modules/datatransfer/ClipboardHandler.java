package beldetia.marvin.modules.datatransfer;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Access to the system clipboard.
 */
public class ClipboardHandler {
    private ClipboardHandler() {
    }

    /**
     * Puts text on the system clipboard.
     */
    public static void putStringToClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
