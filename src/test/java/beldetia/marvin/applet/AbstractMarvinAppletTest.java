/*
 * Checks that enqueueForPrivilegedProcessing calls a method chosen by name on a target, with
 * arguments passed as pairs of declared class and value. The class in each pair picks the overload
 * even when the value is null. Private methods are reached and run on the event dispatch thread. A
 * null target, an unknown name or a thrown exception gives back the default.
 */
package beldetia.marvin.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Runs under xvfb-run: a JApplet cannot be made headless. */
public class AbstractMarvinAppletTest {

    static class Applet extends AbstractMarvinApplet {
        protected void createGUI() {
        }

        String pick(String s) {
            return "String";
        }

        String pick(Integer i) {
            return "Integer " + i;
        }

        private boolean onEventThread() {
            return SwingUtilities.isEventDispatchThread();
        }

        void fail() {
            throw new IllegalStateException("expected");
        }
    }

    private final Applet applet = new Applet();

    /**
     * The varargs pairs alternate a parameter class and its argument value, so an empty list calls
     * a no-argument method.
     */
    private Object call(String name, Object target, Object def, Object... pairs) {
        return applet.enqueueForPrivilegedProcessing(name, target, def, pairs);
    }

    @Test
    public void classPicksTheOverloadEvenForNull() {
        // A null value fits both overloads, so only String.class decides that pick(String) is
        // called.
        assertEquals("String", call("pick", applet, "d", String.class, null));
        assertEquals("Integer null", call("pick", applet, "d", Integer.class, null));
        assertEquals("Integer 3", call("pick", applet, "d", Integer.class, 3));
    }

    @Test
    public void privateMethodRunsOnTheEventThread() {
        assertEquals(true, call("onEventThread", applet, false));
    }

    @Test
    public void nullTargetAndFailuresGiveTheDefault() {
        assertEquals("d", call("pick", null, "d", String.class, "x"));
        assertEquals("d", call("pickk", applet, "d", String.class, "x"));
        // fail always throws, so the caught failure returns the default, 7.
        assertEquals(7, call("fail", applet, 7));
        assertNull(applet.getAppletInBrowser());
    }
}
