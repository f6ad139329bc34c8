package beldetia.marvin.applet;

import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * Base of the applets: builds the GUI in init(), runs the page's calls on the event dispatch
 * thread, and passes the molecule display's mouse clicks on (the mouse methods do nothing here).
 */
public abstract class AbstractMarvinApplet extends JApplet implements MouseListener {
    private static final long serialVersionUID = 1L;

    /**
     * The applet's main component.
     */
    protected Component panel;

    /**
     * Debug level; 0 = no debug output.
     */
    protected int debug = 0;

    /**
     * Creates the components; called by init().
     */
    protected abstract void createGUI();

    /**
     * Builds the GUI.
     */
    @Override
    public void init() {
        createGUI();
    }

    /**
     * Stops the panel's threads and closes its windows.
     */
    @Override
    public void destroy() {
        if (panel instanceof ViewPanel) {
            ((ViewPanel)panel).destroy();
        }
        super.destroy();
    }

    protected void setPanel(Component panel) {
        this.panel = panel;
    }

    /**
     * This applet when a host has given it a stub (so parameters and the document base are
     * there), otherwise null.
     */
    protected JApplet getAppletInBrowser() {
        try {
            return (getAppletContext() != null) ? this : null;
        } catch (NullPointerException ex) {
            // Applet.getAppletContext() dereferences the stub, which only a host sets
            return null;
        }
    }

    /**
     * Calls the method methodName of target on the event dispatch thread and waits for it (runs
     * it directly when already there). The method is declared on target's class or a superclass
     * (private ones included) with the parameter classes given in classValuePairs, which holds
     * class, value, class, value...: the class picks the overload, so a null value still matches.
     * A null target, or a failure (whose cause is printed on standard error), gives defaultValue.
     * @return the method's result (null for void), or defaultValue
     */
    protected Object enqueueForPrivilegedProcessing(String methodName, final Object target,
                                                    Object defaultValue, Object[] classValuePairs) {
        if (target == null) {
            return defaultValue;
        }
        Class<?>[] types = new Class<?>[classValuePairs.length / 2];
        final Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (Class<?>)classValuePairs[2 * i];
            args[i] = classValuePairs[2 * i + 1];
        }
        final Method method;
        try {
            method = findMethod(target.getClass(), methodName, types);
            method.setAccessible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            return defaultValue;
        }
        // [0] the result, [1] the failure
        final Object[] outcome = new Object[2];
        Runnable call = new Runnable() {
            public void run() {
                try {
                    outcome[0] = method.invoke(target, args);
                } catch (InvocationTargetException ex) {
                    outcome[1] = ex.getCause();
                } catch (Exception ex) {
                    outcome[1] = ex;
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            call.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(call);
            } catch (Exception ex) {
                outcome[1] = ex;
            }
        }
        if (outcome[1] != null) {
            ((Throwable)outcome[1]).printStackTrace();
            return defaultValue;
        }
        return outcome[0];
    }

    /**
     * The method name with the parameter classes types declared on clazz or a superclass.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>[] types)
            throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    /**
     * Evaluates a single term on mol with the molecule's own calculations: "mass()",
     * "exactMass()", "formula()" or "atomCount()". No molecule gives ""; another term gives a
     * message saying it cannot be evaluated.
     */
    protected String evaluateChemicalTerms0(String terms, Molecule mol) {
        if (mol == null) {
            return "";
        }
        String term = terms.trim();
        if (term.equals("mass()")) {
            return String.valueOf(mol.getMass());
        } else if (term.equals("exactMass()")) {
            return String.valueOf(mol.getExactMass());
        } else if (term.equals("formula()")) {
            return mol.getFormula();
        } else if (term.equals("atomCount()")) {
            return String.valueOf(mol.getAtomCount());
        }
        return "Cannot evaluate \"" + terms + "\": known terms are mass(), exactMass(), formula()"
                + " and atomCount().";
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
