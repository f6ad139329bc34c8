package beldetia.marvin.util;

/**
 * Facts about the environment the program runs in.
 */
public class Environment {
    /**
     * True when running inside a browser's Java plug-in.
     */
    public static final boolean APPLET = System.getProperty("javaplugin.version") != null;

    /**
     * True on Mac OS.
     */
    public static final boolean MACOS = System.getProperty("os.name", "").startsWith("Mac");

    private Environment() {
    }
}
