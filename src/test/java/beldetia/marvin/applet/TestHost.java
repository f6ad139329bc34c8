package beldetia.marvin.applet;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.view.swing.ViewPanel;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Does a browser's part for the tests, as example/AppletHost does: parameters from a map (handed
 * over with the names in lower case, as a browser does), documents shown recorded, and message
 * dialogs recorded and closed.
 */
public class TestHost {
    /** What showDocument was given: the URL, and the target when there is one. */
    public final List<String> shown = new ArrayList<String>();
    /** The messages of the dialogs that were closed. */
    public final List<String> messages = new ArrayList<String>();
    public final JMView applet = new JMView();
    private final Timer dialogCloser = new Timer(100, e -> closeDialogs());
    private JFrame frame;

    public TestHost(Map<String, String> params) throws Exception {
        final Map<String, String> lowerCase = new HashMap<String, String>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            lowerCase.put(p.getKey().toLowerCase(Locale.ENGLISH), p.getValue());
        }
        final URL base = new File(".").getAbsoluteFile().toURI().toURL();
        final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
                if (method.getName().equals("showDocument")) {
                    shown.add(args[0] + (args.length > 1 ? " " + args[1] : ""));
                }
                return null;
            });
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return lowerCase.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int width, int height) { }
        });
        SwingUtilities.invokeAndWait(() -> {
            dialogCloser.start();
            applet.setSize(600, 600);
            applet.init();
            applet.start();
        });
        settle();
    }

    /** Shows the applet in a frame of that size, as a page does; destroy closes it. */
    public void show(int width, int height) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(applet);
            frame.setSize(width, height);
            frame.setVisible(true);
        });
        settle();
    }

    /** The buttons (B) or checkboxes (C) of that tooltip, cell by cell as they are made. */
    public List<MolButton> buttons(String tooltip) throws Exception {
        List<MolButton> found = new ArrayList<MolButton>();
        SwingUtilities.invokeAndWait(() -> collect(applet.getContentPane(), tooltip, found));
        return found;
    }

    private static void collect(Container c, String tooltip, List<MolButton> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof MolButton && tooltip.equals(((MolButton) child).getToolTipText())) {
                found.add((MolButton) child);
            } else if (child instanceof Container) {
                collect((Container) child, tooltip, found);
            }
        }
    }

    /** Presses and releases the index-th button of that tooltip. */
    public void click(String tooltip, int index) throws Exception {
        MolButton b = buttons(tooltip).get(index);
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
            SwingUtilities.invokeAndWait(() -> b.dispatchEvent(
                new MouseEvent(b, id, 0, 0, 3, 3, 1, false, MouseEvent.BUTTON1)));
        }
    }

    /** Opens the popup menu of cell i, as the right mouse button does, and returns its item of that text. */
    public JMenuItem popupItem(int i, String text) throws Exception {
        Component c = panel().getCanvas(i);
        SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
            InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        for (Component x : popup.getComponents()) {
            if (x instanceof JMenuItem && text.equals(((JMenuItem) x).getText())) {
                return (JMenuItem) x;
            }
        }
        throw new AssertionError("no item " + text);
    }

    public ViewPanel panel() {
        return applet.getPanel();
    }

    /** Waits for the queued fetches and the event queue. */
    public void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            panel().getViewHandler().getScheduler().waitForAll();
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    public void destroy() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            dialogCloser.stop();
            applet.stop();
            applet.destroy();
            if (frame != null) {
                frame.dispose();
            }
        });
    }

    private void closeDialogs() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane pane = find(((JDialog) w).getContentPane());
                if (pane != null) {
                    messages.add(String.valueOf(pane.getMessage()));
                    w.dispose();
                }
            }
        }
    }

    private static JOptionPane find(Container c) {
        if (c instanceof JOptionPane) {
            return (JOptionPane) c;
        }
        for (int i = 0; i < c.getComponentCount(); i++) {
            if (c.getComponent(i) instanceof Container) {
                JOptionPane pane = find((Container) c.getComponent(i));
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }
}
