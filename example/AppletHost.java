/*
 * Runs the viewer applet in a desktop window, with the parameter file named by the first argument
 * supplying the applet parameters. The file is loaded into a Properties object, which a hand-made
 * AppletStub answers getParameter from. A dynamic-proxy AppletContext prints showDocument requests
 * and loads images through the Toolkit. The frame is then built, and the applet started, on the
 * event dispatch thread. Closing the window stops and destroys the applet, then exits the JVM.
 */
import beldetia.marvin.applet.JMView;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the web browser that hosts the applet: reads the applet parameters from a
 * properties file, gives them to JMView through an AppletStub, and shows the applet in a frame.
 * The page's JavaScript is not here: showDocument prints what it is given.
 * Usage: java -cp ... example/AppletHost.java PARAMETER_FILE
 */
public class AppletHost {
    public static void main(String[] args) throws Exception {
        // Made absolute so getParentFile() below is not null when only a bare file name is given.
        final File file = new File(args[0]).getAbsoluteFile();
        final Properties params = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            params.load(in);
        }
        // Document and code base are both the parameter file's directory, so relative URLs the
        // applet resolves point beside that file.
        final URL base = file.getParentFile().toURI().toURL();
        final AppletContext context = (AppletContext) java.lang.reflect.Proxy.newProxyInstance(
                AppletHost.class.getClassLoader(), new Class<?>[] { AppletContext.class },
                (proxy, method, margs) -> {
                    // Methods other than the two below get null.
                    switch (method.getName()) {
                    case "showDocument":
                        // Prints the URL and, for the two-argument form, the target frame name:
                        // showDocument(u, "_blank") prints "showDocument u _blank".
                        System.out.println("showDocument " + margs[0] + (margs.length > 1 ? " " + margs[1] : ""));
                        return null;
                    case "getImage":
                        return Toolkit.getDefaultToolkit().getImage((URL) margs[0]);
                    default:
                        return null;
                    }
                });
        final JMView applet = new JMView();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) {
                // Parameter names match without regard to case, as applet tag parameters do.
                for (String key : params.stringPropertyNames()) {
                    if (key.equalsIgnoreCase(name)) {
                        return params.getProperty(key);
                    }
                }
                return null;
            }
            public AppletContext getAppletContext() { return context; }
            // Resize requests are ignored; the frame's size comes from the width and height
            // properties.
            public void appletResize(int width, int height) { }
        });
        // invokeAndWait keeps main blocked until the applet has started.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame(file.getName());
            // DISPOSE_ON_CLOSE is what makes windowClosed below fire.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(applet);
            // Missing sizes default to 600; a non-numeric one throws NumberFormatException inside
            // the EDT task.
            frame.setSize(Integer.parseInt(params.getProperty("width", "600")),
                    Integer.parseInt(params.getProperty("height", "600")));
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    applet.stop();
                    applet.destroy();
                    System.exit(0);
                }
            });
            frame.setVisible(true);
            applet.init();
            applet.start();
            // Lays out the components that init() added after the frame was shown.
            frame.validate();
        });
    }
}
