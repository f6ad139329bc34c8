package beldetia.marvin.util;

import beldetia.marvin.view.swing.ViewPanel;

import java.lang.reflect.InvocationTargetException;

/**
 * Base class of the modules a panel loads by name. A module is created with a constructor and
 * then receives the panel through {@link #modfunc(Object)}.
 */
public abstract class MarvinModule {

    /**
     * Performs the module's function for arg (a command, or the panel it works for).
     */
    public abstract Object modfunc(Object arg);

    /**
     * Answers the query arg; null when the module does not know it.
     */
    public Object getSomething(Object arg) {
        return null;
    }

    /**
     * Creates the class beldetia.marvin.<i>name</i> with its no-argument constructor.
     * @see #load(String, Class[], Object[], ViewPanel)
     */
    public static Object load(String name, ViewPanel panel) {
        return load(name, null, null, panel);
    }

    /**
     * Creates the class beldetia.marvin.<i>name</i> with the public constructor taking types
     * (the no-argument one when types is null), called with args. A MarvinModule is then given
     * the panel through modfunc. A class that cannot be found or created is reported on standard
     * error and gives null; a SecurityException reaches the caller.
     */
    public static Object load(String name, Class[] types, Object[] args, ViewPanel panel) {
        Object module;
        try {
            Class<?> clazz = Class.forName("beldetia.marvin." + name);
            module = (types == null) ? clazz.getConstructor().newInstance()
                    : clazz.getConstructor(types).newInstance(args);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof SecurityException) {
                throw (SecurityException)ex.getCause();
            }
            System.err.println("Cannot load module " + name + ": " + ex.getCause());
            return null;
        } catch (ReflectiveOperationException ex) {
            System.err.println("Cannot load module " + name + ": " + ex);
            return null;
        }
        if (module instanceof MarvinModule) {
            ((MarvinModule)module).modfunc(panel);
        }
        return module;
    }
}
