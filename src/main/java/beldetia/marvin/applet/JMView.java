package beldetia.marvin.applet;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;

/**
 * Applet class for displaying one or more molecules.
 *
 */
public class JMView  extends AbstractMarvinApplet implements JMViewIface {
    private static final long serialVersionUID = -2210729286265387036L;

    private boolean started = false;

    /**
     * Initializes GUI.
     */
    protected void createGUI() {
        setPanel(new ViewPanel(getAppletInBrowser(), 2, null));
	final Container contentPane = getContentPane();
	// A 1x1 grid makes the single view panel fill the whole content pane.
	contentPane.setLayout(new GridLayout(1, 1));
        contentPane.add(getPanel());
	getPanel().init();
	String debugStr = getParameter("debug");
	if (debugStr != null) {
		// The parameter is decoded before parsing. A non-numeric value throws
		// NumberFormatException.
		debug = Integer.parseInt(EncodingUtil.decodeJs(debugStr));
	}
        getPanel().init();
        getPanel().startstop(false);
        String animateOption = getParameter("animate");
        animateOption = EncodingUtil.decodeJs(animateOption);
        if (animateOption != null) {
        	getPanel().animate(animateOption);
        }
        repaint();
    }

    /**
     * Gets panel. The type of the returned object is <code>ViewPanel</code>
     *
     * @return  Component as an instance of <code>ViewPanel</code>.
     */
    protected ViewPanel getPanel() {
        return (ViewPanel)panel;
    }

    /**
     * Processes a click on the molecule display.
     * The click is described as "doubleClick,x:##,y:##", "rightClick,x:##,y:##" or
     * "leftClick,x:##,y:##" (any other click as "mouseEvent=button:..,clickCount:..,x:##,y:##"),
     * and the description is passed to the JavaScript function <code>mouseEvent</code>.
     *
     * @param   evt     mouse event that triggered the method
     */
     
    public void mouseClicked(MouseEvent evt) {
	// The target method is named by string and its arguments are given as class/value pairs.
	// Renaming mouseClicked0 or changing its parameter type must be matched here. The same holds
	// for every other *0 method in this class.
	enqueueForPrivilegedProcessing("mouseClicked0", this, null, new Object[] { evt.getClass(), evt });
    }
    
     private void mouseClicked0(MouseEvent evt) {
	String evtStr = null;
        // A click count of 2 is reported as doubleClick whichever button was used. The button is
        // checked only for other counts.
        if (evt.getClickCount() == 2) {
            evtStr = "doubleClick,x:" + evt.getX() + ",y:" + evt.getY();
        } else if (evt.getButton() == MouseEvent.BUTTON3) {
            evtStr = "rightClick,x:" + evt.getX() + ",y:" + evt.getY();
        } else if (evt.getButton() == MouseEvent.BUTTON1) {
            evtStr = "leftClick,x:" + evt.getX() + ",y:" + evt.getY();
        } else {
            evtStr = "mouseEvent=" + "button:" + evt.getButton() + ",clickCount:" + evt.getClickCount() + ",x:" + evt.getX() + ",y:" + evt.getY();
        }
        if (debug > 0) {
            System.out.println("mouseEvent: " + evtStr);
        }
        // The event text goes inside single quotes in a call to the page's mouseEvent function.
        getPanel().js("js:mouseEvent('" + evtStr + "')");
     }

    /**
     * Stops animations, if any, and stops the AbstractMarvinApplet.
     */
    public void stop() {
	// Animation is switched off only if one is set.
	if (getPanel().getAnimated() != null) {
		getPanel().animate("off");
	}
	super.stop();
    }

    /**
     * Starts the AbstractMarvinApplet, and animation thread. The animation thread will start if
     * the applet was running before and has been restarted.
     */
    public void start() {
        super.start();
        // Only a restart re-applies the "animate" parameter, and only while the panel still
        // reports an animation. The first start just records that the applet has started.
        if (started) {
            if (getPanel().getAnimated() != null) {
            	getPanel().animate(EncodingUtil.decodeJs(getParameter("animate")));
            }
        } else {
            // Marks the first start, so later calls count as restarts.
            started = true;
        }
    }

    /* JMViewIface methods */

    private MDocument getDocInPanel(int n) {
        return getPanel().getDocument(n);
    }

    private Molecule getMolInPanel(int n) {
        return getMolInPanel(n, false, "");
    }

    /**
     * Returns the main molecule of cell n, or null. With forceCreate, an empty cell whose index is
     * in 0..getMolCount()-1 gets a new empty Molecule stored through updateMol(), so setters work
     * on cells with no structure yet. An out-of-range index prints an error tagged with the method
     * name and returns null. The method name is used only in that message.
     */
    private Molecule getMolInPanel(int n, boolean forceCreate, String method) {
        MDocument doc = getDocInPanel(n);
        Molecule mol = (doc != null) ? doc.getMainMoleculeGraph() : null;
        if (mol == null && forceCreate) {
            if (n < 0 || n >= getPanel().getMolCount()) {
                System.err.println(method + ": invalid molecule index " + n);
                return null;
            } else {
                getPanel().updateMol(n, mol = new beldetia.struc.Molecule());                
            }
        }
        return mol;
    }

    public synchronized void animate(final String animateStr) {
        enqueueForPrivilegedProcessing("animate", getPanel(), null, new Object[] { String.class, animateStr });
    }


    public boolean isEmpty(int molNr) {
        // The boxed default true is the value used in place of a result.
        return ((Boolean)enqueueForPrivilegedProcessing("isEmpty0", this, true, new Object[] { Integer.class, molNr }));
    }
    
    private boolean isEmpty0(Integer molNr) {
        // A cell without a document counts as empty.
        return (getDocInPanel(molNr) == null || getDocInPanel(molNr).isEmpty());
    }

    public String getM(int n, String type) {
        // The molecule is resolved on the calling thread, before the call is queued, so the target
        // can be null for an empty cell. The third argument is the value used in its place, which
        // here is "".
        return (String)enqueueForPrivilegedProcessing("toFormat", getMolInPanel(n), "", new Object[] { String.class, type });
    }
    
    public String getMProperty(int n, String key) {
        return (String)enqueueForPrivilegedProcessing("getProperty", getMolInPanel(n), "", new Object[] { String.class, key });
    }

    public void setMProperty(int n, String key, String value) {
        // forceCreate lets a property be set on a cell that has no molecule yet.
        enqueueForPrivilegedProcessing("setProperty", getMolInPanel(n, true, "setMProperty"), null, new Object[] { String.class, key, String.class, value });        
    }

    public int getMPropertyCount(int molNr) {
        return (Integer)enqueueForPrivilegedProcessing("getPropertyCount", getMolInPanel(molNr), 0, new Object[] { });
    }

    public String getMPropertyKey(int molNr, int nr) {
        return (String)enqueueForPrivilegedProcessing("getMPropertyKey0", this, "", new Object[] { Integer.class, molNr,  Integer.class, nr });
    }
    
    private String getMPropertyKey0(Integer molNr, Integer nr) {
        // Runs through the queue, so the molecule lookup happens at processing time, not on the
        // calling thread.
        return getMolInPanel(molNr).getPropertyKey(nr);
    }

    /**
     * Sets a text label added to the atom.
     *
     * @param   molNr
     * @param   atomNr
     * @param   aliasStr
     */
    public void setAtomAlias(int molNr, int atomNr, String aliasStr) {
        enqueueForPrivilegedProcessing("setAliasstr",
            getAtom("setAtomAlias", getMolInPanel(molNr, true, "setAtomAlias"), atomNr), null, new Object[] { String.class, aliasStr });
        repaint();
    }

    /**
     * @param   molNr
     * @param   atomNr
     */
    public String getAtomAlias(int molNr, int atomNr) {
        return (String)enqueueForPrivilegedProcessing("getAliasstr",
            getAtom("getAtomAlias", getMolInPanel(molNr), atomNr), null, new Object[] { });
    }

    /**
     * @param   molNr
     * @param   atomNr
     * @param   extraLabelStr
     */
    public void setAtomExtraLabel(int molNr, int atomNr, String extraLabelStr) {
        enqueueForPrivilegedProcessing("setExtraLabel",
            getAtom("setAtomExtraLabel", getMolInPanel(molNr, true, "setAtomExtraLabel"), atomNr), null, new Object[] { String.class, extraLabelStr });
        repaint();
    }

    /**
     * @param   molNr
     * @param   atomNr
     */
    public String getAtomExtraLabel(int molNr, int atomNr) {
        return (String)enqueueForPrivilegedProcessing("getExtraLabel",
            getAtom("getAtomExtraLabel", getMolInPanel(molNr), atomNr), "", new Object[] { });
    }
    
    public double getMolMass(int index) {
        return (Double)enqueueForPrivilegedProcessing("getMass", getMolInPanel(index), 0.0, new Object[] { });
    }

    public double getMolExactMass(int index) {
        return (Double)enqueueForPrivilegedProcessing("getExactMass", getMolInPanel(index), 0.0, new Object[] { });
    }
    
    public String getMolFormula(int index) {
        return (String)enqueueForPrivilegedProcessing("getFormula", getMolInPanel(index), "", new Object[] { });
    }

    public synchronized String evaluateChemicalTerms(String terms, int molNr) {        
	return (String)enqueueForPrivilegedProcessing("evaluateChemicalTerms0", this, "", 
            new Object[] { String.class, terms, Molecule.class, getMolInPanel(molNr) });
    }
    
    protected String evaluateChemicalTerms0(String terms, Molecule mol) {
	return super.evaluateChemicalTerms0(terms, mol);
    }

    /**
     * Add new molecule.
     *
     * @param   molString  description of molecule
     */
    public void addMol(String molString) {
        addMol(molString, null);
    }

    /**
     * Add new molecule.
     *
     * @param   molString  description of molecule
     * @param   setting     arguments
     */
    public void addMol(String molString, String setting) {
        // Index -2 is the value used for adding a new molecule. setMol uses -1 to change the
        // existing one.
        setM(-2, molString, setting);
    }

    /**
     * Change an existing molecule.
     *
     * @param   molString   description of molecule
     */
    public void setMol(String molString) {
        setMol(molString, null);
    }

    /**
     * Change an existing molecule.
     *
     * @param   molString   description of molecule
     * @param   setting     arguments
     */
    public void setMol(String molString, String setting) {
        // Index -1 is the value used for changing the existing molecule. addMol uses -2 to add
        // one.
        setM(-1, molString, setting);
    }

    /**
     * Set new molecule.
     *
     * @param   molNr       index of the molecule
     * @param   molString   description of molecule
     */
    public void setM(int molNr, String molString) {
        setM(molNr, molString, null);
    }

    /**
     * Set a molecule.
     *
     * @param   molNr       index of the molecule
     * @param   molString   description of molecule
     * @param   setting     arguments
     */
    public synchronized void setM(int molNr, String molString, String setting) {
        enqueueForPrivilegedProcessing("setM0", this, null, new Object[] { Integer.class, molNr, String.class, molString, String.class, setting });
    }
    
    private void setM0(Integer molNr, String molString, String setting) {
        if (molString == null || molString.equals("") || molString.equals(" ")) {
            // Null, "" and a single space are replaced by a V2000 molfile whose counts line has
            // zero atoms and zero bonds. Other blank text, such as two spaces, is passed through
            // unchanged.
            molString = "\n  Marvin  07140517162D          \n\n  0  0  0  0  0  0            999 V2000\nM  END\n";
        }
        getPanel().setM(molNr, molString, setting);
    }

    /**
     * Get molecule label.
     *
     * @return     label
     */
    public String getL(int nr) {
        return (String)enqueueForPrivilegedProcessing("getL0", this, "", new Object[] { Integer.class, nr });
    }

    private String getL0(Integer nr) {
        return getPanel().getL(nr);
    }

    /**
     * Set molecule label.
     *
     * @param   nr      index of the cell
     * @param   label   new label
     */
    public void setL(int nr, String label) {
        enqueueForPrivilegedProcessing("setL0", this, null, new Object[] { Integer.class, nr, String.class, label });
    }
    
    private void setL0(Integer nr, String label) {
        getPanel().setL(nr, label);
    }

    /**
     * Get molecule checkbox status.
     *
     * @return     status
     */
    public boolean getC(int nr) {
        // The boxed default true is the value used in place of a result.
        return (Boolean)enqueueForPrivilegedProcessing("getC0", this, true, new Object[] { Integer.class, nr });
    }

    private boolean getC0(Integer nr) {
        return getPanel().getC(nr);
    }

    /**
     * Set molecule checkbox status.
     *
     * @param   nr      index of the cell
     * @param   state   new status
     */
    public void setC(int nr, boolean state) {
	enqueueForPrivilegedProcessing("setC0", this, null, new Object[] { Integer.class, nr, Boolean.class, state });        
    }

    private void setC0(Integer nr, Boolean state) {
        getPanel().setC(nr, state);
    }

    /**
     * Sets the button label and the button-push listener
     * of a molecule cell
     */
    public void setActionB(int nr, String name) {
        enqueueForPrivilegedProcessing("setActionB0", this, null, new Object[] { Integer.class, nr, String.class, name });
    }

    private void setActionB0(Integer nr, java.lang.String name) {
        getPanel().setActionB(nr, name);
    }

    /**
     * set the checkbox label and the checkbox-action
     * of a molecule cell
     */
    public void setActionC(int nr, boolean affectsToSearch, String name) {
        // Packs the cell index and flag into one Integer: index shifted left one bit, flag in the
        // lowest bit. For example, nr 3 with affectsToSearch true gives 7, and with false gives 6.
        // setActionC0 receives this packed value as its nr.
        enqueueForPrivilegedProcessing("setActionC0", this, null, new Object[] { Integer.class, nr << 1 | (affectsToSearch ? 1:0), String.class, name });
    }

    private void setActionC0(Integer nr, java.lang.String name) {
        getPanel().setActionC(nr, name);
    }

    /**
     * @param nr Index of the cell.
     * @return the text by index
     */
    public String getT(int nr) {
        return (String)enqueueForPrivilegedProcessing("getT0", this, "", new Object[] { Integer.class, nr });
    }

    private String getT0(Integer nr) {
        return getPanel().getT(nr);
    }
    /**
     * Set the text of a cell.
     *
     * @param   nr      index of the cell
     * @param   text    new text
     */
    public void setT(int nr, String text) {
        enqueueForPrivilegedProcessing("setT0", this, null, new Object[] { Integer.class, nr, String.class, text });
    }
    
    private void setT0(Integer nr, String text) {
        getPanel().setT(nr, text);
    }

    public int getCellCount() {
        return (Integer)enqueueForPrivilegedProcessing("getCellCount", getPanel(), 0, new Object[] {});
    }

    /**
     * Gets the selected cell's index.
     *
     * @return  last selected cell's index
     */
    public int getSelectedIndex() {
        return (Integer)enqueueForPrivilegedProcessing("getSelectedCellIndex", getPanel(), 0, new Object[] {});
    }

    /**
     * Sets the selected cell.
     *
     * @param   nr  the index of the cell
     */
    public void setSelectedIndex(int nr) {
        enqueueForPrivilegedProcessing("setSelectedIndex0", this, null, new Object[] { Integer.class, nr });
    }

    private void setSelectedIndex0(Integer nr) {
        getPanel().setSelectedCellIndex(nr);
    }

    public int getAtomCount(int molNr) {
        return (Integer)enqueueForPrivilegedProcessing("getAtomCount", getMolInPanel(molNr), 0, new Object[] {});
    }
    
    /**
     * Selects all atoms.
     *
     * @param   molNr
     * @param   visited
     */
    public boolean selectAllAtoms(int molNr, boolean visited) {
        return ((Boolean)enqueueForPrivilegedProcessing("selectAllAtoms0", this, false, new Object[] { Integer.class, molNr, Boolean.class, visited }));
    }
    
    private boolean selectAllAtoms0(Integer molNr, Boolean visited) {
        // Always reports true once the panel call returns.
        getPanel().selectAllAtoms(molNr, visited);
        return true;
    }

    public boolean selectAtom(int molNr, int atomNr, boolean visited) {
         return ((Boolean)enqueueForPrivilegedProcessing("selectAtom0", this, false, 
                 new Object[] { Integer.class, molNr, Integer.class, atomNr, Boolean.class, visited }));
    }
    
    private boolean selectAtom0(Integer molNr, Integer atomNr, Boolean visited) {
        // Always reports true once the panel call returns.
        getPanel().selectAtom(molNr, atomNr, visited);
        return true;
    }

    /**
     * Tells, whether atom is selected or not.
     *
     * @param   molNr
     * @param   atomNr
     * @return  true if the atom is selected
     */
    public boolean isSelected(int molNr, int atomNr) {
        return (Boolean)enqueueForPrivilegedProcessing("isSelected", getAtom("isSelected", getMolInPanel(molNr), atomNr), false, new Object[] { });
    }

    public boolean isAtomSetVisible(int n) {
        return (Boolean)enqueueForPrivilegedProcessing("isAtomSetVisible0", this, false, new Object[] { Integer.class, n });
    }
    
    private boolean isAtomSetVisible0(Integer n) {
        return getPanel().isAtomSetVisible(n);
    }

    public void setAtomSetVisible(int n, boolean visible) {
        enqueueForPrivilegedProcessing("setAtomSetVisible0", this, null, new Object[] { Integer.class, n, Boolean.class, visible });
    }

    private void setAtomSetVisible0(Integer n, Boolean visible) {
        getPanel().setAtomSetVisible(n, visible);
    }

    public void setAtomSetColor(int setNr, int rgb) {
        // Color(int) takes the red, green and blue from the low 24 bits and makes the color
        // opaque. For example, 0xFF0000 gives red, and any high byte is ignored.
        enqueueForPrivilegedProcessing("setAtomSetColor0", this, null, new Object[] { Integer.class, setNr, Color.class, new Color(rgb) });
    }
    
    private void setAtomSetColor0(Integer setNr, Color rgb) {
        getPanel().setAtomSetColor(setNr, rgb);
    }

    public boolean setAtomSetSeq(int setNr, int atomNr, int seqNr) {
        return ((Boolean)enqueueForPrivilegedProcessing("setAtomSetSeq0", this, false,
                new Object[] { Integer.class, setNr, Integer.class, atomNr, Integer.class, seqNr }));
    }
    
    private boolean setAtomSetSeq0(Integer setNr, Integer atomNr, Integer seqNr) {
        // Always reports true once the view handler call returns.
        getPanel().getViewHandler().setAtomSetSeq(setNr, atomNr, seqNr);
        return true;
    }

    public void setBondSetColor(int setNr, int rgb) {
        // Same packing as setAtomSetColor: low 24 bits as RGB, always opaque.
        enqueueForPrivilegedProcessing("setBondSetColor0", this, null, new Object[] { Integer.class, setNr, Color.class, new Color(rgb) });
    }
    
    private void setBondSetColor0(Integer setNr, Color rgb) {
        getPanel().setBondSetColor(setNr, rgb);
    }

    public boolean setBondSetSeq(int setNr, int bondNr, int atomNr, int seqNr) {
        return ((Boolean)enqueueForPrivilegedProcessing("setBondSetSeq0", this, false,
                new Object[] { Integer.class, setNr, Integer.class, bondNr, Integer.class, atomNr, Integer.class, seqNr }));
    }

    private boolean setBondSetSeq0(Integer setNr, Integer atomNr1, Integer atomNr2, Integer seqNr) {
        getPanel().getViewHandler().setBondSetSeq(setNr, atomNr1, atomNr2, seqNr);
        return true;
    }

    public boolean setBondSetSeqAll(int setNr, int seqNr) {
        return ((Boolean)enqueueForPrivilegedProcessing("setBondSetSeqAll0", this, false,
                new Object[] { Integer.class, setNr, Integer.class, seqNr }));
    }

    private boolean setBondSetSeqAll0(Integer setNr, Integer seqNr) {
        getPanel().getViewHandler().setBondSetSeqAll(setNr, seqNr);
        return true;
    }

    public double getTabScale(int molNr) {
        return (Double)enqueueForPrivilegedProcessing("getTabScale0", this, 0.0, new Object[] { Integer.class, molNr });
    }
    
    private double getTabScale0(Integer molNr) {
        return (getPanel().getTabScale(molNr));
    }

    public double getBestTabScale(int molNr) {
        return  (Double)enqueueForPrivilegedProcessing("getBestTabScale0", this, 0.0, new Object[] { Integer.class, molNr });
    }
    
    private double getBestTabScale0(Integer molNr) {
        return (getPanel().getBestTabScale(molNr));
    }

    public double getBestTabScale() {
        // The null progress monitor is given with its declared class so the one-argument
        // getBestTabScale can still be chosen.
        return (Double)enqueueForPrivilegedProcessing("getBestTabScale", getPanel(), 0.0, new Object[] { MProgressMonitor.class, null });
    }

    public synchronized boolean hasValenceError(int molNr) {
        return (Boolean)enqueueForPrivilegedProcessing("hasValenceError", getMolInPanel(molNr), false, new Object[] {});
    }

    /**
     * Valid atom indices are 0..getAtomCount()-1. Any other index prints an error tagged with the
     * calling method's name and returns null instead of throwing. No molecule also gives null.
     */
    private MolAtom getAtom(String method, Molecule mol, int nr) {
        if (mol == null) {
            return null;
        } else if (nr < 0 || nr >= mol.getAtomCount()) {
            System.err.println(method + ": invalid atom index " + nr);
            return null;
        } else {
            return mol.getAtom(nr);
        }
    }
}
