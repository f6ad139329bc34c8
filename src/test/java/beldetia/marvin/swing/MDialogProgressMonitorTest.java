/*
 * Checks that MDialogProgressMonitor shows its dialog only for a read that is still open after a
 * delay, and that the dialog's button cancels the monitor and closes the dialog. Each phase sleeps
 * 1300 ms and then flushes the event queue, so that any dialog the monitor would show is already
 * on screen when the windows are searched by title.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.Test;

public class MDialogProgressMonitorTest {

    /**
     * Finds a showing dialog by its title, so that dialogs left by other tests are not matched.
     */
    private static JDialog shown(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Returns the first button found depth-first; the test relies on it being the button that
     * cancels.
     */
    private static AbstractButton button(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton) {
                return (AbstractButton) k;
            }
            if (k instanceof Container && button((Container) k) != null) {
                return button((Container) k);
            }
        }
        return null;
    }

    @Test
    public void dialogOnlyForALongReadAndCancelStopsIt() throws Exception {
        MDialogProgressMonitor m = new MDialogProgressMonitor(null, "Quick");
        m.setMaximum(10);
        m.close();
        Thread.sleep(1300);
        // An empty invokeAndWait returns only after the events queued before it have run.
        EventQueue.invokeAndWait(() -> { });
        assertNull(shown("Quick"));

        m = new MDialogProgressMonitor(null, "Long");
        m.setMaximum(10);
        m.setProgress(3);
        Thread.sleep(1300);
        EventQueue.invokeAndWait(() -> { });
        final JDialog d = shown("Long");
        assertNotNull(d);
        assertFalse(m.isCanceled());
        // Clicking on the event thread and then flushing again lets the dialog close before shown
        // is checked.
        EventQueue.invokeAndWait(() -> button(d.getContentPane()).doClick());
        EventQueue.invokeAndWait(() -> { });
        assertTrue(m.isCanceled());
        assertNull(shown("Long"));
    }
}
