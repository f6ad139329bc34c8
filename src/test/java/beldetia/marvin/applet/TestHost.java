package beldetia.marvin.applet;

import beldetia.marvin.view.swing.ViewPanel;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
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
            dialogCloser.stop();
            applet.stop();
            applet.destroy();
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
