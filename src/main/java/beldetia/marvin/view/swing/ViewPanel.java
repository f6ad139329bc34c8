package beldetia.marvin.view.swing;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.marvin.view.swing.modules.SpreadsheetView;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * The panel that shows molecules in cells. Its layout is made by a {@link ViewHandler} named by the
 * "viewhandler" parameter; the records are kept in the handler's storage, which carries over when
 * the view is rebuilt. When cell i gets a new document, the property change "doc&lt;i&gt;" is fired,
 * so no other property of the panel may start with "doc".
 */
public class ViewPanel extends MolPanel implements MouseListener {
    private static final long serialVersionUID = 1L;

    private final JApplet applet;
    private final Window parentWindow;
    private int cleanDim;
    /** Set by setProperties; looked up before the applet's parameters. */
    private Properties props = null;
    private ViewHandler viewHandler = null;
    /** Shared by every view handler of the panel, so a task running on it survives a rebuild. */
    private final SequentialScheduler scheduler = new SequentialScheduler();
    private TableSupport tableSupport = null;
    private File file = null;
    private MarvinModule animator = null;
    private int selectedIndex = -1;
    private int debug = 0;
    private int hourglassDepth = 0;
    private final Object molPanelLock = new Object();
    private final ErrorDisplay errorDisplay = new ErrorDisplay(this);
    private final List<Window> windows = new ArrayList<Window>();
    private final List<MDocPasteListener> pasteListeners = new ArrayList<MDocPasteListener>();
    private final Map<String, Font> fieldFonts = new HashMap<String, Font>();
    private Color molbg = null;
    private String rendering = null;
    private String navmode = null;

    private final Action pasteAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            paste();
        }
    };

    /**
     * @param applet    the applet whose parameters configure the panel; null outside a page
     * @param cleanDim  the dimension molecules are laid out in (2 or 3)
     * @param parent    the window handed to the view handler, or null
     */
    public ViewPanel(JApplet applet, int cleanDim, Window parent) {
        this.applet = applet;
        this.cleanDim = cleanDim;
        this.parentWindow = parent;
        setFocusable(true);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (viewHandler != null) {
                    viewHandler.keyPressed(e.getKeyCode());
                }
            }
        });
        KeyStroke ctrlV = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        SwingUtil.initAction(pasteAction, BasicActions.RESOURCES, "paste", ctrlV);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ctrlV, "paste");
        getActionMap().put("paste", pasteAction);
    }

    /**
     * Builds the view from the parameters and fetches the records in view. The first call also
     * creates the table support, and a "file" parameter naming a new file starts the table.
     */
    public void init() {
        rebuild();
        viewHandler.setTopLeft(viewHandler.getTopLeft());
        if (tableSupport == null) {
            tableSupport = new TableSupport(this);
        }
        String name = getParameter("file");
        if (name != null) {
            openFile(name);
        }
    }

    /**
     * Rebuilds the view with the given properties, which take precedence over the applet's
     * parameters.
     */
    public void setProperties(Properties props) {
        this.props = props;
        rebuild();
    }

    /**
     * Replaces the view handler by the one the parameters name; the storage carries over, and so
     * does the fetcher's end index, which bounds the storage's subset. The cells are shown once
     * from the parameters, so that the checkbox states saved before the first fetch are theirs.
     */
    private void rebuild() {
        ViewHandler old = viewHandler;
        MDocStorage storage = null;
        int end = Integer.MAX_VALUE;
        if (old != null) {
            storage = old.getStorage();
            end = old.getRecordFetcher().getEndRecordIndex();
            old.destruct();
        }
        removeAll();
        String name = getParameter("viewhandler");
        if (name == null) {
            name = "GridBagView";
        }
        int priority = Thread.NORM_PRIORITY;
        viewHandler = name.startsWith("SpreadsheetView")
            ? new SpreadsheetView(name, storage, scheduler, priority)
            : new GridBagView(name, storage, scheduler, priority);
        viewHandler.getRecordFetcher().setEndRecordIndex(end);
        viewHandler.init(this, parentWindow);
        viewHandler.visibleCells(true);
        validate();
        repaint();
    }

    /**
     * Resolves the file against the document base, keeps it and, if it is new, starts the table.
     * The start waits for the event queue, so a second init in the same event comes first.
     */
    private void openFile(String name) {
        File f = new File(name);
        if (!f.isAbsolute() && applet != null) {
            try {
                f = new File(new URL(applet.getDocumentBase(), name).toURI());
            } catch (Exception ex) {
                // not a file URL: kept as a path, which the importer then reports
            }
        }
        if (f.equals(file)) {
            return;
        }
        File old = file;
        file = f;
        firePropertyChange("file", old, f);
        final File opened = f;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                MDocSource source;
                try {
                    source = new MolImporter(opened, null);
                } catch (IOException ex) {
                    source = new UnreadableSource(ex);
                }
                tableSupport.start(source, opened.getName());
            }
        });
    }

    /**
     * Stands for a file that cannot be opened. TableSupport first asks a source whether it is
     * rewindable, so the failure surfaces there and ends in TableSupport's own error message.
     */
    private static class UnreadableSource extends MDocSource {
        private final IOException cause;

        UnreadableSource(IOException cause) {
            this.cause = cause;
        }

        public MDocument nextDoc() throws IOException {
            throw cause;
        }

        public boolean isRewindable() {
            throw new UncheckedIOException(cause);
        }
    }

    /** @return the structure file given by the "file" parameter, or null */
    public File getFile() {
        return file;
    }

    /**
     * Looks the name up case-insensitively in the properties given by setProperties, then among
     * the applet's parameters (by the name, then in lower case, as a browser stores them). The
     * page's cell contents ("cell&lt;i&gt;...") fill its own layout only: a view set by properties
     * shows what the storage holds.
     */
    public String getParameter(String name) {
        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                if (key.equalsIgnoreCase(name)) {
                    return props.getProperty(key);
                }
            }
        }
        if (applet == null || props != null && name.regionMatches(true, 0, "cell", 0, 4)) {
            return null;
        }
        String value = applet.getParameter(name);
        return (value != null) ? value : applet.getParameter(name.toLowerCase(Locale.ENGLISH));
    }

    private String getParameter(String name, String def) {
        String value = getParameter(name);
        return (value != null) ? value.trim() : def;
    }

    private int getIntParameter(String name, int def) {
        return Integer.parseInt(getParameter(name, String.valueOf(def)));
    }

    private double getDoubleParameter(String name, double def) {
        return Double.parseDouble(getParameter(name, String.valueOf(def)));
    }

    private Color getColorParameter(String name, Color def) {
        String value = getParameter(name, null);
        return (value != null) ? Color.decode(value) : def;
    }

    /** A tokenizer for the value, with the escape character of the "escapeChar" parameter. */
    public MStringTokenizer createMStringTokenizer(String value) {
        String escape = getParameter("escapeChar", "");
        return new MStringTokenizer(value, escape.length() > 0 ? escape.charAt(0) : '\0');
    }

    public JApplet getApplet() {
        return applet;
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    private MDocStorage getStorage() {
        return viewHandler.getStorage();
    }

    /* Settings: a field set by the setter, else the parameter of the same name, else a default. */

    /** @return the number of rows ("rows"); 0 means as many as the records need */
    public int getRowCount0() {
        return getIntParameter("rows", 1);
    }

    /** @return the number of columns ("cols") */
    public int getColumnCount() {
        return getIntParameter("cols", 1);
    }

    public int getBorderWidth() {
        return getIntParameter("borderWidth", 1);
    }

    public Color getBorderColor() {
        return getColorParameter("borderColor", Color.lightGray);
    }

    public Color getMolbg() {
        return (molbg != null) ? molbg : getColorParameter("molbg", Color.white);
    }

    public void setMolbg(Color c) {
        molbg = c;
        repaint();
    }

    public String getRendering() {
        return (rendering != null) ? rendering : getParameter("rendering", "wireframe");
    }

    public void setRendering(String s) {
        rendering = s;
    }

    public String getNavmode() {
        return (navmode != null) ? navmode : getParameter("navmode", "rotZ");
    }

    public void setNavmode(String s) {
        navmode = s;
    }

    public int getCleanDim() {
        return cleanDim;
    }

    public void setCleanDim(int dim) {
        cleanDim = dim;
    }

    /** The clean dimension follows the molecule of the selected cell. */
    public void updateCleanDim(ViewCanvas canvas) {
        MDocument doc = (canvas != null) ? canvas.getDocument() : null;
        Molecule mol = (doc != null) ? doc.getMainMoleculeGraph() : null;
        if (mol != null && mol.getDim() > 0) {
            setCleanDim(mol.getDim());
        }
    }

    /** @return the scale of the cells ("tabScale"); 0 or less fits each molecule to its cell */
    public double getTabScaleSimple() {
        return getDoubleParameter("tabScale", 0);
    }

    /** @return the scale in separate windows ("winScale"); 0 or less fits the window */
    public double getWinScale() {
        return getDoubleParameter("winScale", 0);
    }

    public boolean isSelectable() {
        return Boolean.parseBoolean(getParameter("selectable", "true"));
    }

    public double getAnimFPS() {
        return getDoubleParameter("animFPS", 10);
    }

    /** @return the pause in seconds after each pass of a multi-frame animation */
    public double getAnimDelay() {
        return getDoubleParameter("animDelay", 0);
    }

    public boolean isAnimSync() {
        return Boolean.parseBoolean(getParameter("animSync", "false"));
    }

    public boolean getSaveGlobalGUIProperties() {
        return Boolean.parseBoolean(getParameter("saveGlobalGUIProperties", "false"));
    }

    /** Takes the GUI settings stored in a structure file as parameters of the panel. */
    public void setGlobalGUIProperties(MPropertyContainer pc) {
        if (props == null) {
            props = new Properties();
        }
        for (String key : pc.getKeys()) {
            props.setProperty(key, pc.get(key));
        }
        repaint();
    }

    /** @param field the field name, null for every field */
    public Font getFieldFont(String field) {
        Font font = fieldFonts.get(field);
        return (font != null) ? font : fieldFonts.get(null);
    }

    /** @param field the field name; null sets the font of every field */
    public void setFieldFont(String field, Font font) {
        if (field == null) {
            fieldFonts.clear();
        }
        fieldFonts.put(field, font);
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
        this.debug = debug;
        viewHandler.setDebug(debug != 0);
    }

    /** The lock held while the view scrolls. */
    public Object getMolPanelLock() {
        return molPanelLock;
    }

    /* Cells and their documents. */

    /** @return the number of records in the view */
    public int getMolCount() {
        return getStorage().getSize();
    }

    public int getCellCount() {
        return viewHandler.getCellCount();
    }

    /** @return the document of cell i, or null if it is not loaded */
    public MDocument getDocument(int i) {
        if (viewHandler == null || i < 0) {
            return null;
        }
        MDocument doc = viewHandler.getCachedDocument(i, 0);
        return (doc != null) ? doc : getStorage().getCachedDoc(i, null);
    }

    /** Imports the text into cell i; a null or blank text leaves the cell as it is. */
    public void setMolString(int i, String text) {
        if (text != null && text.trim().length() > 0) {
            importInto(i, text, null, false);
        }
    }

    /**
     * Imports the text into cell i and runs the cell's molChanged script.
     * @param i        the cell; -1 for the selected cell (the first when none is selected), -2
     *                 to append a record after the last one
     * @param setting  the import format or options, null to recognise the text
     */
    public void setM(int i, String text, String setting) {
        if (i == -1) {
            i = Math.max(selectedIndex, 0);
        } else if (i == -2) {
            i = getMolCount();
        }
        importInto(i, text, setting, true);
    }

    private void importInto(int i, String text, String setting, boolean runScript) {
        try {
            storeDocument(i, MolImporter.importDoc(text, setting), runScript);
        } catch (IOException ex) {
            errorDisplay.error("Cannot import molecule " + i + ": " + ex.getMessage(), ex);
        }
    }

    /** Stores the molecule in cell i, unless the cell's document already holds it. */
    public void setM(int i, Molecule mol) {
        if (mol == null) {
            return;
        }
        MDocument doc = getDocument(i);
        if (doc != null && doc.getMainMoleculeGraph() == mol) {
            firePropertyChange("doc" + i, null, doc);
        } else {
            storeDocument(i, new MDocument(mol), false);
        }
    }

    /** Stores the molecule in cell i. */
    public void updateMol(int i, Molecule mol) {
        setM(i, mol);
    }

    /**
     * Stores the document through the view handler (storage and visible canvas, with a new
     * painter), then fires "doc&lt;i&gt;".
     */
    private void storeDocument(int i, MDocument doc, boolean runScript) {
        viewHandler.molLoaded(doc, i);
        viewHandler.setMolPainter(i, createMolPainter(doc));
        viewHandler.initMainDocumentInRecord(i, true);
        if (runScript) {
            viewHandler.updateRecord(i);
        }
        firePropertyChange("doc" + i, null, doc);
    }

    public MolPainter createMolPainter(MDocument doc) {
        MolPainter painter = new MolPainter(painterCommon);
        painter.setBackground(getMolbg());
        painter.setScale(getTabScaleSimple());
        if (doc != null) {
            painter.setBoundsFor(doc);
        }
        return painter;
    }

    /** Applies the atom and bond sets kept in the storage, and the set colours, to a document just read. */
    public void setAtomAndBondSets(int i) {
        MDocument doc = getDocument(i);
        if (doc == null) {
            return;
        }
        Molecule[] mols = doc.getPrimaryMolecules();
        getStorage().doSetSetSeqs(mols, i, null);
        for (int k = 0; k < mols.length; k++) {
            painterCommon.fillUnsetSetPaletteInDoc(mols[k], getMolbg());
        }
    }

    /** Sets the selection of an atom; for a record not loaded yet, kept until it loads. */
    public void selectAtom(int i, int atom, boolean b) {
        MDocument doc = getDocument(i);
        if (doc != null) {
            Molecule[] mols = doc.getPrimaryMolecules();
            for (int k = 0; k < mols.length; k++) {
                if (atom >= 0 && atom < mols[k].getAtomCount()) {
                    mols[k].getAtom(atom).setSelected(b);
                }
            }
            repaintMolComponent(i);
            return;
        }
        MDocStorage storage = getStorage();
        synchronized (storage) {
            int[] old = storage.getSelectedAtoms(i, null);
            List<Integer> atoms = new ArrayList<Integer>();
            for (int k = 0; old != null && k < old.length; k++) {
                if (old[k] != atom) {
                    atoms.add(old[k]);
                }
            }
            if (b) {
                atoms.add(atom);
            }
            int[] selected = new int[atoms.size()];
            for (int k = 0; k < selected.length; k++) {
                selected[k] = atoms.get(k);
            }
            storage.setSelectedAtoms(i, null, selected);
        }
    }

    /**
     * Sets the selection of every atom. For a record not loaded yet only unselecting is kept,
     * since its atoms are not known.
     */
    public void selectAllAtoms(int i, boolean b) {
        MDocument doc = getDocument(i);
        if (doc != null) {
            Molecule[] mols = doc.getPrimaryMolecules();
            for (int k = 0; k < mols.length; k++) {
                for (int a = 0; a < mols[k].getAtomCount(); a++) {
                    mols[k].getAtom(a).setSelected(b);
                }
            }
            repaintMolComponent(i);
        } else if (!b) {
            getStorage().setSelectedAtoms(i, null, null);
        }
    }

    public void setAtomSetColor(int set, Color color) {
        painterCommon.setAtomSetColor(set, color);
        repaint();
    }

    public void setBondSetColor(int set, Color color) {
        painterCommon.setBondSetColor(set, color);
        repaint();
    }

    public void setAtomSetVisible(int set, boolean visible) {
        painterCommon.setAtomSetVisible(set, visible);
        repaint();
    }

    public boolean isAtomSetVisible(int set) {
        return painterCommon.isAtomSetVisible(set);
    }

    /** @return the scale cell i is drawn at (fitted to its canvas when unset), 0 without a painter */
    public double getTabScale(int i) {
        MolPainter painter = viewHandler.getMolPainter(i);
        ViewCanvas canvas = getCanvas(i);
        if (painter != null && painter.getScale() <= 0 && canvas != null) {
            return painter.maxScale(canvas.getSize());
        }
        return (painter != null) ? painter.getScale() : 0;
    }

    /** @return the largest scale at which cell i fits, negative if unknown */
    public double getBestTabScale(int i) {
        return viewHandler.getBestTabScale(i, 0);
    }

    /**
     * @param mpm  shows the progress; can be null
     * @return the largest scale at which every molecule fits, negative if unknown
     */
    public double getBestTabScale(MProgressMonitor mpm) {
        int n = getMolCount();
        if (mpm != null) {
            mpm.setMaximum(n);
        }
        double best = -1;
        for (int i = 0; i < n && (mpm == null || !mpm.isCanceled()); i++) {
            double scale = getBestTabScale(i);
            if (scale > 0 && (best < 0 || scale < best)) {
                best = scale;
            }
            if (mpm != null) {
                mpm.setProgress(i + 1);
            }
        }
        if (mpm != null) {
            mpm.close();
        }
        return best;
    }

    /** Allocates the per-cell state for the given number of cells; drops a selection past them. */
    public void initMolArrays(int cellCount, int molsPerCell) {
        if (selectedIndex >= cellCount * molsPerCell) {
            selectedIndex = -1;
        }
    }

    /* The cell API forwarded to the view handler. */

    public String getL(int i) {
        return viewHandler.getL(i);
    }

    public void setL(int i, String label) {
        viewHandler.setL(i, label);
    }

    public String getT(int i) {
        return viewHandler.getT(i);
    }

    public void setT(int i, String text) {
        viewHandler.setT(i, text);
    }

    public boolean getC(int i) {
        return viewHandler.getC(i);
    }

    public void setC(int i, boolean selected) {
        viewHandler.setC(i, selected);
    }

    public void setActionB(int i, String action) {
        viewHandler.setActionB(i, action);
    }

    /**
     * @param slot  checkbox index &lt;&lt; 1 | 1 for the action on selecting, | 0 on unselecting (as
     *              JMView packs it and the handler takes it)
     */
    public void setActionC(int slot, String action) {
        viewHandler.setActionC(slot, action);
    }

    public int getSelectedCellIndex() {
        return selectedIndex;
    }

    /** Selects cell i (-1: none); the handler scrolls it into view. */
    public void setSelectedCellIndex(int i) {
        int old = selectedIndex;
        viewHandler.setSelectedCellIndex(i);
        selectedIndex = i;
        if (old >= 0 && old != i) {
            viewHandler.unselectMoleculeCell(old);
        }
    }

    public ViewCanvas getCanvas(int i) {
        return viewHandler.getCanvas(i);
    }

    public void repaintMolComponent(int i) {
        viewHandler.repaintMolComponent(i);
    }

    public void setVisibleSize(int rows, int cols) {
        viewHandler.setVisibleSize(rows, cols);
    }

    public void setVisibleCanvas(int visibleIndex, int record) {
        viewHandler.setVisibleCanvas(painterCommon, visibleIndex, record);
    }

    /** A double click shows the cell in its own window. */
    public void doubleClick(int i) {
        setWinmode(1, i);
    }

    /** @param mode 1 shows cell i in its own window, 0 puts it back */
    public void setWinmode(int mode, int i) {
        viewHandler.setWinmode(mode, i);
        ViewCanvas canvas = getCanvas(i);
        if (mode == 1 && canvas != null && viewHandler.getFrame(i) != null) {
            // marked, so the handler puts the cell back before its slot scrolls to another record
            canvas.setWinmode(1);
        }
    }

    /** Shows a window of the panel; it is closed when the panel is destroyed. */
    public void showWindow(Window w) {
        if (!windows.contains(w)) {
            windows.add(w);
        }
        w.setVisible(true);
    }

    /** Closes a window shown by showWindow. */
    public void unregWindow(Window w) {
        windows.remove(w);
        w.dispose();
    }

    /** This program opens no structure editor, so there is nothing to close. */
    public void destroySketcher() {
    }

    /** Stops the animation and closes the panel's windows. */
    public void destroy() {
        if (animator != null) {
            animator.modfunc("destroy");
        }
        for (Window w : new ArrayList<Window>(windows)) {
            w.dispose();
        }
        windows.clear();
    }

    /** @return the image at url, relative to the applet's document base */
    public Image getImage(String url) {
        try {
            URL base = (applet != null) ? applet.getDocumentBase() : new File("").toURI().toURL();
            return Toolkit.getDefaultToolkit().getImage(new URL(base, url));
        } catch (MalformedURLException ex) {
            System.err.println("Bad image URL: " + url);
            return null;
        }
    }

    /* Animation, by the MViewAnimator module. */

    /**
     * @param s  cell indices to spin (-n-1 stops cell n), "all" or "off"; null does nothing
     */
    public void animate(String s) {
        if (s == null) {
            return;
        }
        if (animator == null) {
            animator = (MarvinModule) MarvinModule.load("view.swing.modules.MViewAnimator", this);
        }
        if (animator != null) {
            animator.modfunc("animate " + s);
        }
    }

    /**
     * @return the animated cells, comma separated ("" after "off"); null if nothing was ever
     *         animated
     */
    public String getAnimated() {
        return (animator != null) ? (String) animator.getSomething("getAnimated") : null;
    }

    /** @return the animation frames of cell i (see {@link ViewCanvas#getAnimLength()}), 0 if not in view */
    public int getAnimLength(int i) {
        ViewCanvas canvas = getCanvas(i);
        return (canvas != null) ? canvas.getAnimLength() : 0;
    }

    /** Keeps cell i spinning if it is animated and has frames to show. */
    public void setAnimated(int i, int animLength) {
        if (animLength > 0) {
            setAnimatedIfNeeded(i);
        }
    }

    /** A cell that comes into view while animated keeps spinning. */
    public void setAnimatedIfNeeded(int i) {
        if (animator != null && Boolean.TRUE.equals(animator.getSomething(Integer.valueOf(i)))) {
            ViewCanvas canvas = getCanvas(i);
            if (canvas != null) {
                canvas.callback("startrot", null);
            }
        }
    }

    /** @param stop true stops the spinning cells; false starts them again */
    public void startstop(boolean stop) {
        if (animator != null) {
            animator.modfunc(stop ? "animate off" : "animate ");
        }
    }

    /** Hands arg to the animator; null when there is none. */
    public Object callAnimator(Object arg) {
        return (animator != null) ? animator.modfunc(arg) : null;
    }

    /* Scripts, errors, cursor. */

    /**
     * Hands a "js:..." script to the page. Without browser JavaScript (or without an applet) the
     * script is written on standard output.
     */
    public void js(String s) {
        String script = s.startsWith("js:") ? s.substring(3) : s;
        if (applet != null) {
            try {
                URL url = new URL("javascript:" + script);
                applet.getAppletContext().showDocument(url);
                return;
            } catch (MalformedURLException ex) {
                // no JavaScript protocol here
            }
        }
        System.out.println(script);
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    /** Shows errors in a dialog and on standard error. */
    public static class ErrorDisplay {
        private final Component parent;

        public ErrorDisplay(Component parent) {
            this.parent = parent;
        }

        public void error(String message, Throwable t) {
            System.err.println(message);
            JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
        }

        /** @param what the operation refused, or null */
        public void firewallError(SecurityException ex, Object what) {
            error("Not permitted" + (what != null ? " (" + what + ")" : "") + ": " + ex.getMessage(), ex);
        }
    }

    /** Shows the wait cursor until the matching endHourglass; calls may nest. */
    public void beginHourglass() {
        synchronized (molPanelLock) {
            hourglassDepth++;
        }
        updateCursor();
    }

    public void endHourglass() {
        synchronized (molPanelLock) {
            hourglassDepth--;
        }
        updateCursor();
    }

    public Cursor getCurrentCursor() {
        synchronized (molPanelLock) {
            return Cursor.getPredefinedCursor(hourglassDepth > 0 ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR);
        }
    }

    private void updateCursor() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                setCursor(getCurrentCursor());
                if (viewHandler != null) {
                    viewHandler.setMarvinCursor();
                }
            }
        });
    }

    /* Paste and popup menu. */

    public void addPasteListener(MDocPasteListener l) {
        pasteListeners.add(l);
    }

    /** Imports the clipboard's text into the cells from the selected one (or the first). */
    private void paste() {
        try {
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor);
            MDocument[] docs = MolImporter.importDocs(text, null);
            int start = Math.max(selectedIndex, 0);
            for (int k = 0; k < docs.length; k++) {
                storeDocument(start + k, docs[k], true);
            }
            for (MDocPasteListener l : new ArrayList<MDocPasteListener>(pasteListeners)) {
                l.mdocsPasted(docs, start);
            }
        } catch (Exception ex) {
            errorDisplay.error("Cannot paste: " + ex.getMessage(), ex);
        }
    }

    /** Adds Paste and the Table submenu to a cell's popup menu. */
    public void addPopupItems(JPopupMenu popup) {
        popup.addSeparator();
        popup.add(new JMenuItem(pasteAction));
        if (tableSupport != null) { // a first handler asks before the table support exists
            JMenu table = new JMenu(BasicActions.RESOURCES.getString("table"));
            tableSupport.makeTableMenu(table);
            popup.add(table);
        }
    }

    /* MouseListener: the panel listens to the buttons of the cells. */

    /** A release over a button of a cell is the handler's. */
    public void mouseReleased(MouseEvent e) {
        Object source = e.getSource();
        if (source instanceof MolButton && ((MolButton) source).contains(e.getPoint())) {
            viewHandler.mouseReleasedOver((MolButton) source);
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
