/*
 * Lays out a grid of record cells on a Swing panel using a GridBagLayout. Each cell holds molecule
 * canvases, labels, push buttons, checkboxes, text fields and image buttons, as set by layout and
 * default-value parameters, with an optional header row of the same kinds. init parses these
 * parameters, creates components only for the visible cells, and fills per-cell values; data
 * labels, texts and molecules live in the shared MDocStorage, header values in local arrays. Every
 * component kind has an absolute index space (all header components, then each record's) and a
 * visible one (the order components were added), converted by visibleCellIndex and
 * absoluteCellIndex. Scrolling by bar, key or wheel asks the RecordFetcher for rows, and
 * updateVisibleCells saves checkbox states, moves the first visible row and rebinds the fixed
 * components to new records.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.core.util.BondTable;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.RecordFetcher;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.VisibleDocuments;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

public class GridBagView extends ViewHandler implements AdjustmentListener, MouseWheelListener, PropertyChangeListener
{
    private static final long serialVersionUID = -789048384817106941L;
    /**
     * Bit flags telling updateScrollBar which of value, maximum and visible amount to set; they
     * combine with |, so FLAG_VALUE | FLAG_MAXIMUM | FLAG_VISIBLE_AMOUNT (7) sets all three.
     */
    private static final int FLAG_VALUE = 1;
    private static final int FLAG_MAXIMUM = 2;
    private static final int FLAG_VISIBLE_AMOUNT = 4;
    private ViewPanel panel;
    /**
     * Visible rows include the header row when there is one; visible columns apply to header and
     * data rows alike.
     */
    private int visibleRows;
    private int visibleCols;
    /**
     * Border strips between cells: borderRows holds a horizontal strip below each visible cell
     * except those in the last visible row, borderCols a vertical strip right of each visible cell
     * except those in the last visible column. setVisibleSize rebuilds them and buildCells places
     * them.
     */
    private ViewCanvas[][] borderRows = null;
    private ViewCanvas[][] borderCols = null;
    private JScrollBar verticalBar = null;
    /**
     * Top grid row, header row counted, that the visible cells were last built for; scrolling back
     * above it needs the target row to still be fetchable.
     */
    private int verticalBase = 0;
    /**
     * Last vertical bar value handled by adjustmentValueChanged, used to drop repeated events
     * carrying the same value.
     */
    private int verticalValue = 0;
    private JScrollBar horizontalBar = null;
    /**
     * Horizontal counterpart of verticalBase, compared against in adjustmentValueChanged.
     */
    private int horizontalBase = 0;
    private int horizontalValue = 0;
    /**
     * Detached windows, indexed by visible canvas index rather than by record, so a record out of
     * view has no frame slot; setVisibleSize sizes it visibleRows × visibleCols.
     */
    private Window[] frames;
    /**
     * View-wide scale; it stays negative until setWinScale gives one, and then getRecordScale
     * falls back to the panel's scale.
     */
    private double winScale;
    /**
     * Per-record scale overrides, record number (Integer) to Double, consulted first by
     * getRecordScale.
     */
    private Map scaleMap;
    /**
     * Windows showing the large image of image buttons, indexed by absolute image index and
     * created on the first click.
     */
    private transient JFrame[] imageFrames;
    /**
     * Number of header cells in the visible grid: visibleCols when a header layout exists, else 0.
     * Visible header components come first in every visible list.
     */
    private int headerVisibleCols;
    /**
     * Number of header cells in the whole grid: one full row of columnCount cells with a header,
     * else 0. Absolute indices of every component kind put these cells' components first.
     */
    private int headerCellCount;
    /**
     * First visible grid row, with the header row counted as row 0, so it is at least 1 when there
     * is a header.
     */
    private int firstVisibleRow;
    /**
     * First visible column; header and data rows scroll together horizontally.
     */
    private int firstVisibleCol;
    private MDocStorage storage;
    private RecordFetcher fetcher;
    /**
     * Requested canvas sizes per canvas type, header types first and then data types, filled by
     * parseDefaults from the ':M:width:height' parts.
     */
    private Dimension[] cellSizes = null;
    /**
     * Visible molecule canvases in the order buildCells created them; the position in this list is
     * the visible canvas index.
     */
    private List canvases = new ArrayList();
    /**
     * Label texts of header cells only; labels of data records are kept in the storage.
     */
    private String[] headerLabels = null;
    private String[] buttonBTexts = null;
    /**
     * Push-button state by absolute index: 0 when the cell defines no button, 1 when it defines an
     * empty action, 2 when the action is non-empty and the button is enabled.
     */
    private byte[] buttonBStates = null;
    /**
     * Deselected and selected captions of each checkbox, by absolute index.
     */
    private String[][] buttonCTexts = null;
    /**
     * Checkbox states kept while a checkbox is out of view; saveCheckboxes copies the live states
     * back before the cell is rebound.
     */
    private boolean[] buttonCSelected = null;
    /**
     * Checkbox states with the same 0, 1, 2 meaning as buttonBStates, judged from both of the
     * checkbox's actions.
     */
    private byte[] buttonCStates = null;
    /**
     * Header text contents and enabled flags; texts of data records live in the storage.
     */
    private String[] headerTexts = null;
    private boolean[] headerTextEnabled = null;
    /**
     * Per image index, element 0 is the icon URL and element 1 the link followed on click, null
     * when there is none.
     */
    private String[][] imageUrls = null;
    /**
     * Loaded images matching imageUrls: icon in element 0, large image in element 1, both fetched
     * on first need.
     */
    private transient Image[][] images = null;
    private String[] imageTitles = null;
    /**
     * Component counts per cell for each kind: element 0 for a header cell, element 1 for a data
     * cell, taken from the parsed layouts. Every index conversion divides by these.
     */
    private int[] canvasCounts = null;
    private int[] labelCounts = null;
    private int[] buttonBCounts = null;
    private int[] buttonCCounts = null;
    private int[] textCounts = null;
    private int[] imageCounts = null;
    /**
     * Constraints each visible canvas was added with, so addCanvasAgain can return it to the same
     * grid place after it was detached.
     */
    private Map canvasConstraints;
    /**
     * Per-type fonts and descriptions, indexed by component type number (header types first, then
     * data types), not by instance.
     */
    private Font[] labelFonts;
    private Font[] textFonts;
    private Font[] buttonBFonts;
    private String[] buttonBDescriptions;
    private List labels;
    private List buttonsC;
    private List textComponents;
    private List imageButtons;
    private Font[] buttonCFonts;
    private String[] buttonCDescriptions;
    private String[] buttonCActions;
    /**
     * Checkbox group per checkbox type, or -1 when it belongs to none; a group number indexes
     * checkboxGroupLists.
     */
    private int[] checkboxGroups;
    /**
     * Each element lists the checkbox type indices of one group; selecting one member deselects
     * the other members in the same cell.
     */
    private List checkboxGroupLists;
    /**
     * Per text type: the low 14 bits give the column count (0 means an HTML pane instead of a text
     * area), and bit 0x4000 marks the field editable.
     */
    private short[] textColumns;
    private List buttonsB;
    private String[] buttonBActions;
    /**
     * Per push button, the key whose 'C'-suffixed form in the action is replaced by the checkbox
     * states on click.
     */
    private String[] buttonBKeys;
    /**
     * Per push-button type, the target window or frame name passed to showDocument for URL
     * actions.
     */
    private String[] buttonBTargets;
    /**
     * Scripts from 'molChanged<n>' parameters, keyed by the parameter name and run by
     * updateRecord.
     */
    private Map parameters = new HashMap();
    /**
     * Recomputes and applies the vertical maximum; it touches the bar, so it has to run on the
     * event dispatch thread.
     */
    private Runnable maxUpdater = new Runnable() {
        public void run() {
            GridBagView.this.setVerticalScrollBarMaximum(GridBagView.this.computeVerticalMax());
        }
    };
    /**
     * Given to the RecordFetcher, so maximum updates requested from loader threads run on the
     * event dispatch thread, at once when already there.
     */
    private Runnable maxUpdateScheduler = new Runnable() {
        public void run() {
            if (EventQueue.isDispatchThread()) {
                GridBagView.this.maxUpdater.run();
            }
            else {
                EventQueue.invokeLater(GridBagView.this.maxUpdater);
            }
        }
    };
    
    /**
     * Creates an empty storage when none is given and hooks it: each produced document refreshes
     * the panel's atom and bond sets, and each size change resizes the vertical bar; a finalized
     * size needs nothing. The view has no panel until init is called.
     */
    public GridBagView(final String name, MDocStorage topStorage, final SequentialScheduler producer, final int docSourceThreadPriority) {
        if (topStorage == null) {
            topStorage = new MDocStorage(0);
        }
        // The fetcher reports maximum changes through maxUpdateScheduler, which may be called off
        // the event thread.
        this.fetcher = new RecordFetcher(topStorage, this.maxUpdateScheduler, null, producer, docSourceThreadPriority);
        (this.storage = topStorage).addListener(new MDocStorage.Listener() {
            @Override
            public void docProduced(final MDocStorage docStorage, final MDocument document, final int index) {
                GridBagView.this.panel.setAtomAndBondSets(index);
            }
            
            @Override
            public void storageSizeChanged(final MDocStorage docStorage, final int oldSize, final int newSize) {
                GridBagView.this.setVerticalScrollBarMaximum(GridBagView.this.computeVerticalMax());
            }
            
            @Override
            public void storageSizeFinalized(final MDocStorage docStorage) {
            }
        });
        // -1 marks the view-wide scale as unset.
        this.winScale = -1.0;
        this.scaleMap = new HashMap();
    }
    
    public String getNameAndArgs() {
        return "GridBagView";
    }
    
    /**
     * Unregisters each canvas and the view itself from the panel, drops the canvases' popup menus
     * and empties the canvas list.
     */
    protected void destruct() {
        for (int i = 0; i < this.canvases.size(); ++i) {
            final ViewCanvas viewCanvas = (ViewCanvas)this.canvases.get(i);
            this.panel.removePropertyChangeListener(viewCanvas);
            viewCanvas.removePopupMenu();
        }
        this.canvases.clear();
        if (this.panel != null) {
            this.panel.removePropertyChangeListener(this);
            this.panel.removeMouseWheelListener(this);
        }
    }
    
    /**
     * Builds the whole view for a panel: reads sizes, layouts and defaults, sizes every array,
     * creates the visible components, sizes the storage and fills values from the cell parameters.
     * Later steps depend on earlier ones: parseLayout yields the counts the arrays are sized by,
     * parseDefaults fills the per-type fonts and sizes buildCells uses, and the storage is sized
     * before applyCellParameters writes record labels and texts into it.
     */
    protected void init(final ViewPanel panel, final Window window) {
        // Drops the listeners from a previous panel, so a repeated init leaves no stale
        // registration.
        if (this.panel != null) {
            this.panel.removePropertyChangeListener(this);
            this.panel.removeMouseWheelListener(this);
        }
        (this.panel = panel).addPropertyChangeListener(this);
        panel.addMouseWheelListener(this);
        // The collections are recreated, so a second init starts from empty lists.
        this.cellFiller = new GridBagCellFiller(panel);
        this.labels = new ArrayList();
        this.buttonsC = new ArrayList();
        this.checkboxGroupLists = new ArrayList();
        this.buttonsB = new ArrayList();
        this.textComponents = new ArrayList();
        this.imageButtons = new ArrayList();
        this.canvasConstraints = new HashMap();
        final int totalRows = this.getTotalRows();
        final int columnCount = this.getColumnCount();
        // Without 'visibleRows' or 'visibleCols' every row and column is visible, which can leave
        // the view without scroll bars.
        int visibleRows = totalRows;
        int visibleCols = columnCount;
        // A non-numeric value makes parseInt throw, and init fails.
        final String rowsParameter = this.panel.getParameter("visibleRows");
        if (rowsParameter != null) {
            visibleRows = Integer.parseInt(rowsParameter);
        }
        final String colsParameter = this.panel.getParameter("visibleCols");
        if (colsParameter != null) {
            visibleCols = Integer.parseInt(colsParameter);
        }
        // setVisibleSize stores the sizes in the fields later steps read, and creates the border
        // strips and the frames array.
        this.panel.setVisibleSize(visibleRows, visibleCols);
        // One script per cell may be given, for example 'molChanged5' for cell 5.
        final int cellCount = totalRows * columnCount;
        for (int j = 0; j < cellCount; ++j) {
            final String key = "molChanged" + j;
            final String script = this.panel.getParameter(key);
            if (script != null) {
                this.parameters.put(key, script);
            }
        }
        // Element 0 of these arrays describes the header layout and element 1 the data cell
        // layout.
        final String[] typeChars = new String[2];
        final int[][] constraintValues = new int[2][];
        final int[][] typeCounts = new int[2][6];
        final String[] layouts = new String[2];
        layouts[0] = this.panel.getParameter("layoutH");
        layouts[1] = this.panel.getParameter("layout");
        // Legacy keys are read only when neither new key is set. Unless both legacy keys are
        // present, the view gets no header, and whatever layout0 holds becomes the cell layout.
        if (layouts[0] == null && layouts[1] == null) {
            layouts[0] = this.panel.getParameter("layout0");
            layouts[1] = this.panel.getParameter("layout" + this.visibleCols);
            if (layouts[0] != null && layouts[1] != null) {
                System.err.println("deprecated parameters: layout0, layout" + this.visibleCols + "; use layoutH and layout instead");
            }
            else {
                layouts[1] = layouts[0];
                layouts[0] = null;
            }
        }
        if (layouts[1] == null) {
            // Default cell layout: a cell one grid unit high and wide holding a single canvas at
            // 0,0 spanning 1 × 1, centred, filling both ways with weights 1.
            layouts[1] = ":1:1:M:0:0:1:1:c:b:1:1";
        }
        if (layouts[0] != null) {
            this.parseLayout(0, layouts, typeChars, constraintValues, typeCounts);
        }
        else {
            // With no header layout, a zero cell size, no type letters and zero counts keep every
            // header index range empty.
            constraintValues[0] = new int[2];
            typeChars[0] = "";
            typeCounts[0] = new int[6];
        }
        this.parseLayout(1, layouts, typeChars, constraintValues, typeCounts);
        int canvasTotal = 0;
        int labelTotal = 0;
        int buttonBTotal = 0;
        int buttonCTotal = 0;
        int textTotal = 0;
        int imageTotal = 0;
        // A header exists only when a header layout was given.
        this.headerVisibleCols = ((layouts[0] != null) ? this.visibleCols : 0);
        this.headerCellCount = ((layouts[0] != null) ? columnCount : 0);
        // Grid row 0 is the header row, so data then starts at row 1.
        this.firstVisibleRow = ((this.headerCellCount > 0) ? 1 : 0);
        this.setVisibleDocs(null);
        this.firstVisibleCol = 0;
        this.canvasCounts = new int[2];
        this.labelCounts = new int[2];
        this.buttonBCounts = new int[2];
        this.buttonCCounts = new int[2];
        this.textCounts = new int[2];
        this.imageCounts = new int[2];
        // Adds header and data counts per kind, giving the number of component types of each kind,
        // which sizes the per-type arrays below.
        for (int k = 0; k < 2; ++k) {
            final int[] counts = typeCounts[k];
            canvasTotal += (this.canvasCounts[k] = counts[0]);
            labelTotal += (this.labelCounts[k] = counts[1]);
            buttonBTotal += (this.buttonBCounts[k] = counts[2]);
            buttonCTotal += (this.buttonCCounts[k] = counts[3]);
            textTotal += (this.textCounts[k] = counts[4]);
            imageTotal += (this.imageCounts[k] = counts[5]);
        }
        this.labelFonts = new Font[labelTotal];
        this.buttonBFonts = new Font[buttonBTotal];
        this.buttonBDescriptions = new String[buttonBTotal];
        this.buttonBTargets = new String[buttonBTotal];
        this.buttonCFonts = new Font[buttonCTotal];
        this.buttonCDescriptions = new String[buttonCTotal];
        this.checkboxGroups = new int[buttonCTotal];
        this.textFonts = new Font[textTotal];
        this.textColumns = new short[textTotal];
        // defaults[0] takes the header defaults ('paramH', or legacy 'param0'), defaults[1] the
        // cell defaults.
        final String[] defaults = new String[2];
        if (this.headerCellCount != 0) {
            String headerParameter;
            if ((headerParameter = this.panel.getParameter("paramH")) == null && (headerParameter = this.panel.getParameter("param0")) != null) {
                System.err.println("deprecated parameter param0");
            }
            defaults[0] = headerParameter;
        }
        String cellParameter;
        // The legacy data key carries the header cell count: 'param0' without a header,
        // 'param<columns>' with one.
        if ((cellParameter = this.panel.getParameter("param")) == null) {
            cellParameter = this.panel.getParameter("param" + this.headerCellCount);
        }
        // Without defaults each cell gets one canvas sized as an even share of the applet, e.g.
        // 800 × 600 over 2 columns and 3 rows gives ':M:400:200'; outside an applet 400 × 250 is
        // used. parseDefaults rejects it when the cell layout does not start with a canvas.
        if (cellParameter == null) {
            Dimension cellSize;
            final Component applet = this.panel.getApplet();
            if (applet != null) {
                cellSize = applet.getSize();
                cellSize.width /= this.visibleCols;
                cellSize.height /= this.visibleRows;
            }
            else {
                cellSize = new Dimension(400, 250);
            }
            cellParameter = ":M:".concat(String.valueOf(cellSize.width)).concat(":").concat(String.valueOf(cellSize.height));
        }
        defaults[1] = cellParameter;
        this.cellSizes = new Dimension[canvasTotal];
        if (defaults[0] != null) {
            // Header defaults fill per-type slots from 0; data defaults start after the header
            // type counts, so both share the same per-type arrays.
            this.parseDefaults(defaults[0], typeChars[0], 0, 0, 0, 0, 0, 0);
        }
        if (defaults[1] != null) {
            this.parseDefaults(defaults[1], typeChars[1], this.canvasCounts[0], this.labelCounts[0], this.buttonBCounts[0], this.buttonCCounts[0], this.textCounts[0], this.imageCounts[0]);
        }
        // Instance totals: each kind's header count times one row of cells plus its data count
        // times every data cell. With 3 columns, 4 rows, a header with one label, and data cells
        // with one canvas and two labels: 12 cells, 3 header cells, canvases 0 × 3 + 1 × 9 = 9,
        // labels 1 × 3 + 2 × 9 = 21.
        final int canvasCount = this.canvasCounts[0] * columnCount + this.canvasCounts[1] * (cellCount - this.headerCellCount);
        final int labelCount = this.labelCounts[0] * columnCount + this.labelCounts[1] * (cellCount - this.headerCellCount);
        final int buttonBCount = this.buttonBCounts[0] * columnCount + this.buttonBCounts[1] * (cellCount - this.headerCellCount);
        final int buttonCCount = this.buttonCCounts[0] * columnCount + this.buttonCCounts[1] * (cellCount - this.headerCellCount);
        final int textCount = this.textCounts[0] * columnCount + this.textCounts[1] * (cellCount - this.headerCellCount);
        final int imageCount = this.imageCounts[0] * columnCount + this.imageCounts[1] * (cellCount - this.headerCellCount);
        this.imageFrames = new JFrame[imageCount];
        this.buttonBKeys = new String[buttonBCount];
        this.buttonBActions = new String[buttonBCount];
        // two actions per checkbox: one for deselecting, one for selecting
        this.buttonCActions = new String[buttonCCount << 1];
        if (this.panel.getDebug() != 0) {
            System.err.print("number of cells: ");
            System.err.println(cellCount);
        }
        // Only header labels and texts are held here; the other per-instance arrays span header
        // and data instances.
        this.headerLabels = new String[this.headerCellCount * this.labelCounts[0]];
        this.buttonBTexts = new String[buttonBCount];
        this.buttonBStates = new byte[buttonBCount];
        this.buttonCTexts = new String[buttonCCount][2];
        this.buttonCSelected = new boolean[buttonCCount];
        this.buttonCStates = new byte[buttonCCount];
        this.headerTexts = new String[this.headerCellCount * this.textCounts[0]];
        this.headerTextEnabled = new boolean[this.headerCellCount * this.textCounts[0]];
        this.imageUrls = new String[imageCount][2];
        this.images = new Image[imageCount][2];
        this.imageTitles = new String[imageCount];
        // buildCells uses the per-type fonts, descriptions and sizes filled above.
        this.buildCells(typeChars, constraintValues);
        // One storage record per canvas, header canvases included, because record numbers are
        // absolute canvas indices.
        this.setNumRecords(canvasCount);
        this.panel.initMolArrays(canvasCount, 1);
        // Cell parameters are applied after the storage is sized, since record labels and texts
        // are written into it.
        this.applyCellParameters(cellCount, typeChars);
        // The bar bookkeeping restarts at the top.
        this.horizontalValue = 0;
        this.verticalValue = 0;
        if (this.fetcher != null) {
            this.fetcher.setProgressBar(null);
            this.fetcher.setErrorDisplay(this.panel.getErrorDisplay());
        }
    }
    
    /**
     * Turning debug on also reaches each canvas; turning it off only reaches the superclass.
     */
    protected void setDebug(final boolean debug) {
        super.setDebug(debug);
        final List canvases = this.canvases;
        if (canvases != null && debug) {
            for (int i = 0; i < canvases.size(); ++i) {
                ((ViewCanvas)canvases.get(i)).callback("debug", null);
            }
        }
    }
    
    /**
     * Every canvas follows the panel's current cursor.
     */
    protected void setMarvinCursor() {
        for (int i = 0; i < this.canvases.size(); ++i) {
            ((ViewCanvas)this.canvases.get(i)).setCursor(this.panel.getCurrentCursor());
        }
    }
    
    /**
     * Lets each existing canvas rebuild its transient state.
     */
    protected void initTransientC() {
        if (this.canvases != null) {
            for (int i = 0; i < this.canvases.size(); ++i) {
                final ViewCanvas viewCanvas = (ViewCanvas)this.canvases.get(i);
                if (viewCanvas != null) {
                    viewCanvas.initTransient();
                }
            }
        }
    }
    
    public boolean isIncrementable() {
        return false;
    }
    
    public MDocStorage getStorage() {
        return this.storage;
    }
    
    public CellFiller getCellFiller() {
        return this.cellFiller;
    }
    
    public RecordFetcher getRecordFetcher() {
        return this.fetcher;
    }
    
    /**
     * Resizes the storage only when the count differs, under the storage lock like every storage
     * write in this class.
     */
    protected void setNumRecords(final int count) {
        synchronized (this.storage) {
            if (this.storage.getSize() != count) {
                this.storage.setSize(count);
            }
        }
    }
    
    /**
     * Empty: storage size changes are handled by the listener registered in the constructor.
     */
    protected void storageSizeChanged(final int oldSize, final int newSize) {
    }
    
    protected void storageSizeFinalized(final int size) {
    }
    
    public int getNumMoleculesInRecord() {
        return 1;
    }
    
    /**
     * Reuses values when its length matches. Labels come first, then text fields. A record's
     * labels and texts come after those of the header cells.
     */
    public String[] readTextFieldValues(final int record, String[] values) {
        // A record's labels start after all header labels: with 3 header labels and 2 labels per
        // cell, record 4 reads label indices 11 and 12.
        final int labelsPerCell = (this.labelCounts != null) ? this.labelCounts[1] : 0;
        final int textsPerCell = (this.textCounts != null) ? this.textCounts[1] : 0;
        final int headerLabelCount = (this.labelCounts != null) ? this.headerCellCount * this.labelCounts[0] : 0;
        final int headerTextCount = (this.textCounts != null) ? this.headerCellCount * this.textCounts[0] : 0;
        // A missing or wrongly sized array is replaced, so a caller can pass the previous result
        // back in.
        if (values == null || values.length != labelsPerCell + textsPerCell) {
            values = new String[labelsPerCell + textsPerCell];
        }
        for (int first = headerLabelCount + record * labelsPerCell, j = 0; j < labelsPerCell; ++j) {
            values[j] = this.getStoredLabel(first + j);
        }
        for (int first = headerTextCount + record * textsPerCell, l = 0; l < textsPerCell; ++l) {
            values[labelsPerCell + l] = this.getStoredText(first + l);
        }
        return values;
    }
    
    protected void setMainDocumentInRecord(final int record, final MDocument document) {
        // Stores the document, mirrors it in the window of visible documents, grows the vertical
        // bar when the store enlarged the storage, and retitles any detached window showing the
        // record.
        synchronized (this.storage) {
            final int size = this.storage.getSize();
            this.storage.storeMainDoc(document, record);
            final VisibleDocuments visibleDocs = this.getVisibleDocs();
            if (visibleDocs != null) {
                visibleDocs.store(record, document);
            }
            // Storing past the end grows the storage; only then does the bar maximum change.
            if (this.storage.getSize() > size) {
                this.setVerticalScrollBarMaximum(this.computeVerticalMax());
            }
            final Window frame = this.getFrame(record);
            if (frame != null) {
                ((CallbackIface)frame).callback("setTitle", document);
            }
        }
    }
    
    protected void initMainDocumentInRecord(final int record, final boolean usePainter) {
        // Pushes the cached document into the record's visible canvas with its centre and scale,
        // with the painter only when usePainter is set; records out of view have no canvas and are
        // skipped.
        final ViewCanvas canvas = this.getCanvas(record);
        if (canvas != null) {
            final MDocument cachedDocument = this.getCachedDocument(record, 0);
            final MolPainter molPainter = this.getMolPainter(record);
            canvas.setDocument(cachedDocument, usePainter ? molPainter : null, record);
            canvas.setCenter(this.getMolCenter(record));
            canvas.setReqScale(this.getRecordScale(record));
            this.panel.setAnimatedIfNeeded(record);
            canvas.repaint();
        }
    }
    
    protected MDocument getCachedDocument(final int record, final int molIndex) {
        // Only the main document (molIndex 0) of a real record exists here; anything else yields
        // null. With a document source attached, the visible-documents window answers and its
        // answer is final, even when null.
        if (record >= 0 && molIndex == 0) {
            final VisibleDocuments visibleDocs = this.getVisibleDocs();
            if (this.storage.getDocSource() != null && visibleDocs != null) {
                return visibleDocs.getMainDocument(record);
            }
            synchronized (this.storage) {
                return this.storage.getCachedDoc(record, null);
            }
        }
        return null;
    }
    
    protected void setDocument(final int record, final int molIndex, final MDocument document) {
        // Only molIndex 0 is stored, since each record holds one molecule document.
        if (molIndex == 0) {
            synchronized (this.storage) {
                this.storage.storeMainDoc(document, record);
            }
        }
    }
    
    protected void setMolPainter(final int record, final int molIndex, final MolPainter molPainter) {
        if (molIndex == 0) {
            synchronized (this.storage) {
                this.storage.setMolPainter(record, null, molPainter);
            }
        }
    }
    
    public MolPainter getMolPainter(final int record) {
        // Painters are stored per record under a null field key, as are centres, selections and
        // set sequences.
        return this.storage.getMolPainter(record, null);
    }
    
    public void setMolCenter(final int record, final DPoint3 center) {
        // Stores the centre and applies it at once when the record is on screen.
        synchronized (this.storage) {
            this.storage.setMolCenter(record, null, center);
        }
        final ViewCanvas canvas = this.getCanvas(record);
        if (canvas != null) {
            canvas.setCenter(center);
        }
    }
    
    public DPoint3 getMolCenter(final int record) {
        final DPoint3 molCenter = this.storage.getMolCenter(record, null);
        // Returns a copy, so the caller cannot change the stored centre; a record without one gets
        // a new DPoint3.
        return (molCenter != null) ? new DPoint3(molCenter) : new DPoint3();
    }
    
    private void initImageArrays() {
        // Allocates empty frame and image arrays sized by the image URL count; images load again
        // on demand.
        if (this.imageUrls != null) {
            this.imageFrames = new JFrame[this.imageUrls.length];
            this.images = new Image[this.imageUrls.length][2];
        }
    }
    
    protected void molLoaded(final MDocument document, final int record) {
        // A failed load still stores an empty molecule, so the record counts as produced. For a
        // loaded document, atom selections kept in the storage are applied to every primary
        // molecule that has that atom index, then cleared so they apply once, and unset atom and
        // bond set colours are filled.
        if (document == null) {
            this.setMainDocumentInRecord(record, new MDocument(new Molecule()));
        }
        else {
            this.setMainDocumentInRecord(record, document);
            int[] selectedAtoms;
            synchronized (this.storage) {
                selectedAtoms = this.storage.getSelectedAtoms(record, null);
            }
            final Molecule[] primaryMolecules = document.getPrimaryMolecules();
            if (selectedAtoms != null) {
                for (int i = 0; i < selectedAtoms.length; ++i) {
                    for (int atom = selectedAtoms[i], k = 0; k < primaryMolecules.length; ++k) {
                        // Atom indices out of a molecule's range are skipped instead of failing.
                        if (atom >= 0 && atom < primaryMolecules[k].getAtomCount()) {
                            primaryMolecules[k].getAtom(atom).setSelected(true);
                        }
                    }
                }
            }
            synchronized (this.storage) {
                this.storage.setSelectedAtoms(record, null, null);
            }
            this.fillUnsetSets(primaryMolecules, record);
        }
    }
    
    protected void setValueAt(final Object value, final int record, final String fieldKey) {
        // Only a record's main document (null field key) is handled; other fields are ignored.
        if (fieldKey == null) {
            this.molLoaded((MDocument)value, record);
        }
    }
    
    public void setAtomSetSeq(final int cell, final int atom, final int seq) {
        // Records hold one molecule, so the record is the cell number and the molecule index is 0.
        // When the document is cached the sequence goes into every primary molecule at once;
        // otherwise the storage keeps it until the document is produced.
        final int numMoleculesInRecord = this.getNumMoleculesInRecord();
        final int record = cell / numMoleculesInRecord;
        final MDocument cachedDocument = this.getCachedDocument(record, cell - record * numMoleculesInRecord);
        final Molecule[] molecules = (cachedDocument != null) ? cachedDocument.getPrimaryMolecules() : null;
        if (molecules != null) {
            for (int i = 0; i < molecules.length; ++i) {
                molecules[i].getAtom(atom).setSetSeq(seq);
            }
            final ViewCanvas canvas = this.getCanvas(cell);
            if (canvas != null) {
                canvas.repaint();
            }
        }
        else {
            synchronized (this.storage) {
                this.storage.setAtomSetSeq(cell, null, atom, seq);
            }
        }
    }
    
    public void setBondSetSeq(final int cell, int atom1, int atom2, final int seq) {
        // Orders the atom pair so the storage keys a bond the same way whichever end is given
        // first.
        if (atom2 < atom1) {
            final int tmp = atom2;
            atom2 = atom1;
            atom1 = tmp;
        }
        final int numMoleculesInRecord = this.getNumMoleculesInRecord();
        final int record = cell / numMoleculesInRecord;
        final MDocument cachedDocument = this.getCachedDocument(record, cell - record * numMoleculesInRecord);
        final Molecule[] molecules = (cachedDocument != null) ? cachedDocument.getPrimaryMolecules() : null;
        if (molecules != null) {
            for (int i = 0; i < molecules.length; ++i) {
                final BondTable bondTable = molecules[i].getBondTable();
                molecules[i].getBond(bondTable.getBondIndex(atom1, atom2)).setSetSeq(seq);
            }
            final ViewCanvas canvas = this.getCanvas(cell);
            if (canvas != null) {
                canvas.repaint();
            }
        }
        else {
            synchronized (this.storage) {
                this.storage.setBondSetSeq(cell, null, atom1, atom2, seq);
            }
        }
    }
    
    public void setBondSetSeqAll(final int cell, final int seq) {
        // Applies the sequence to every bond of every non-empty molecule, or leaves it to the
        // storage when the document is not cached.
        final int numMoleculesInRecord = this.getNumMoleculesInRecord();
        final int record = cell / numMoleculesInRecord;
        final MDocument cachedDocument = this.getCachedDocument(record, cell - record * numMoleculesInRecord);
        if (cachedDocument != null) {
            final Molecule[] allNonEmptyMolecules = cachedDocument.getAllNonEmptyMolecules();
            for (int i = 0; i < allNonEmptyMolecules.length; ++i) {
                for (int j = 0; j < allNonEmptyMolecules[i].getBondCount(); ++j) {
                    allNonEmptyMolecules[i].getBond(j).setSetSeq(seq);
                }
            }
            final ViewCanvas canvas = this.getCanvas(cell);
            if (canvas != null) {
                canvas.repaint();
            }
        }
        else {
            synchronized (this.storage) {
                this.storage.setBondSetSeqAll(cell, null, seq);
            }
        }
    }
    
    private void fillUnsetSets(final Molecule[] molecules, final int record) {
        // Lets the storage apply the set sequences it kept for this record, then fills the colours
        // of sets still unset against the painter's background, or the panel's when no painter
        // exists.
        synchronized (this.storage) {
            this.storage.doSetSetSeqs(molecules, record, null);
        }
        final MolPainter molPainter = this.getMolPainter(record);
        final Color molbg = (molPainter != null) ? molPainter.getBackground() : this.panel.getMolbg();
        for (int i = 0; i < molecules.length; ++i) {
            this.panel.painterCommon.fillUnsetSetPaletteInDoc(molecules[i], molbg);
        }
    }
    
    double getRecordScale(final int record) {
        final Double scale = (Double)this.scaleMap.get(new Integer(record));
        // Order of preference: per-record override, then the view-wide scale if positive, then the
        // panel's scale.
        return (scale != null) ? scale.doubleValue() : ((this.winScale > 0.0) ? this.winScale : this.panel.getWinScale());
    }
    
    protected void setWinScale(final double scale) {
        this.winScale = scale;
    }
    
    protected void setWinScale(final int record, final double scale) {
        this.scaleMap.put(new Integer(record), new Double(scale));
    }
    
    protected void setDetachable(final boolean enabled) {
        // Enables or disables the detach action of every visible canvas; getCanvas gives null for
        // cells out of view, which are skipped.
        for (int i = 0; i < this.getCellCount(); ++i) {
            final ViewCanvas canvas = this.getCanvas(i);
            if (canvas != null) {
                canvas.getWindowAction().setEnabled(enabled);
            }
        }
    }
    
    protected void setWinmode(final int winmode, final int record) {
        // winmode 1 shows the record's document in a detached window, created on first use or
        // reused, and disables the grid canvas; winmode 0 returns the canvas to the grid, fits the
        // painter back to the cell size and drops the window registration. Records without a
        // visible canvas are ignored.
        final ViewCanvas canvas = this.getCanvas(record);
        if (canvas == null) {
            return;
        }
        // The copy takes the canvas's document and painter; for winmode 0 the grid canvas takes
        // them back from it.
        final ViewCanvas viewCanvas = new ViewCanvas(this.panel, canvas.getDocument(), canvas.getPainter(), record);
        final MDocument document = viewCanvas.getDocument();
        Window frame = this.getFrame(record);
        if (winmode == 1 && document != null) {
            if (frame == null) {
                CallbackIface viewFrame = null;
                try {
                    final Window windowAncestor = SwingUtilities.getWindowAncestor(this.panel);
                    // With a dialog or frame ancestor, the window module is created with that
                    // owner, so the detached window belongs to it.
                    if (windowAncestor instanceof Dialog || windowAncestor instanceof Frame) {
                        final Class clazz = (windowAncestor instanceof Dialog) ? Dialog.class : Frame.class;
                        try {
                            viewFrame = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", new Class[] { clazz }, new Object[] { windowAncestor }, this.panel);
                        }
                        catch (ExceptionInInitializerError error) {
                            // A SecurityException raised during class initialisation is rethrown
                            // so that the firewall error below is shown. Any other failure leaves
                            // viewFrame null, and no window opens.
                            final Throwable cause = error.getCause();
                            if (cause instanceof SecurityException) {
                                throw (SecurityException)cause;
                            }
                            viewFrame = null;
                        }
                        catch (Throwable t) {
                            viewFrame = null;
                        }
                    }
                    else {
                        viewFrame = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", this.panel);
                    }
                }
                catch (SecurityException ex) {
                    // Security refusals are reported as a firewall error, and the record then has
                    // no window.
                    this.panel.getErrorDisplay().firewallError(ex, null);
                }
                if (viewFrame != null) {
                    // The callbacks go in this order: index, panel, init, then title.
                    viewFrame.callback("setIndex", new Integer(record));
                    viewFrame.callback("setViewPanel", this.panel);
                    viewFrame.callback("init", null);
                    viewFrame.callback("setTitle", document);
                }
                // A failed load stores null, so a later call tries again.
                this.setFrame(record, frame = (Window)viewFrame);
            }
            viewCanvas.setReqScale(this.getRecordScale(record));
        }
        // Only an existing window is shown; with winmode 1 and no document nothing opens.
        if (frame != null) {
            canvas.setEnabled(false);
            if (winmode == 1) {
                final Font font = this.panel.getFont();
                if (frame instanceof RootPaneContainer) {
                    ((RootPaneContainer)frame).getContentPane().setFont(font);
                }
                ((CallbackIface)frame).callback("setViewCanvas", viewCanvas);
                frame.pack();
                this.panel.showWindow(frame);
                frame.requestFocus();
            }
        }
        if (winmode == 0) {
            final MolPainter painter = viewCanvas.getPainter();
            if (painter != null) {
                // The painter's bounds are taken from the cached document before rescaling, so the
                // maximum scale fits the molecule in the cell.
                painter.setBoundsFor(this.getCachedDocument(record, 0));
                this.unsetWinmode(record, painter, this.panel.getTabScaleSimple());
            }
            canvas.setDocument(viewCanvas.getDocument(), viewCanvas.getPainter(), record);
            canvas.setEnabled(true);
            // The canvas is re-added with its saved constraints in case it was taken off the panel
            // while detached.
            this.addCanvasAgain(record, 0);
            this.panel.validate();
            if (frame != null) {
                // Window bookkeeping is dropped only after the canvas is back in the grid.
                this.panel.unregWindow(frame);
                this.setFrame(record, null);
            }
        }
        this.panel.repaint();
    }
    
    public Window getFrame(final int record) {
        int visibleCellIndex;
        try {
            // Frames are stored by visible canvas index; a record out of view, or a zero per-cell
            // count that makes the division throw, yields null.
            visibleCellIndex = this.visibleCellIndex(record, this.canvasCounts);
        }
        catch (ArithmeticException ex) {
            return null;
        }
        return (visibleCellIndex >= 0 && visibleCellIndex < this.frames.length) ? this.frames[visibleCellIndex] : null;
    }
    
    private void setFrame(final int record, final Window window) {
        int visibleCellIndex;
        try {
            // Does nothing for a record that is out of view.
            visibleCellIndex = this.visibleCellIndex(record, this.canvasCounts);
        }
        catch (ArithmeticException ex) {
            return;
        }
        if (visibleCellIndex >= 0 && visibleCellIndex < this.frames.length) {
            this.frames[visibleCellIndex] = window;
        }
    }
    
    protected void updateRecord(final int record) {
        // Starts reading ahead if the fetcher needs to, and runs the cell's molChanged script on a
        // new thread so the caller is not held up by it.
        final String key = "molChanged" + record;
        final String script = (String)this.parameters.get(key);
        this.fetcher.startPrereadIfNeeded();
        if (script != null) {
            new Thread() {
                public void run() {
                    GridBagView.this.panel.js(script);
                }
            }.start();
        }
    }
    
    protected void repaintMolComponent(final int record) {
        final ViewCanvas canvas = this.getCanvas(record);
        if (canvas != null) {
            canvas.repaint();
        }
    }
    
    protected void repaintMols() {
        final List canvases = this.canvases;
        if (canvases != null) {
            for (int i = 0; i < canvases.size(); ++i) {
                ((ViewCanvas)canvases.get(i)).repaint();
            }
        }
    }
    
    protected void repaintText() {
    }
    
    public void setVisibleSize(final int visibleRows, final int visibleCols) {
        // Before the sizes change, every visible cell returns to winmode 0, since frames are
        // indexed by the old visible layout; then the border strips and an empty frames array are
        // rebuilt for the new size.
        if (this.frames != null) {
            // The loop counts the header row in firstVisibleRow and subtracts it from the visible
            // rows when forming data cell numbers.
            for (int columnCount = this.getColumnCount(), lastRow = this.firstVisibleRow + this.visibleRows - this.headerCellCount / columnCount, i = this.firstVisibleRow; i < lastRow; ++i) {
                for (int j = this.firstVisibleCol; j < this.firstVisibleCol + this.visibleCols; ++j) {
                    this.setWinmode(0, this.headerCellCount + (i - this.headerCellCount / columnCount) * columnCount + j);
                }
            }
        }
        this.visibleRows = visibleRows;
        this.visibleCols = visibleCols;
        final int borderWidth = this.panel.getBorderWidth();
        // A single visible row or column needs no strip in that direction, and that array is null.
        if (visibleRows > 1) {
            this.borderRows = new ViewCanvas[visibleRows - 1][visibleCols];
            final Color borderColor = this.panel.getBorderColor();
            for (int k = 0; k < this.borderRows.length; ++k) {
                for (int l = 0; l < visibleCols; ++l) {
                    final ViewCanvas border = new ViewCanvas();
                    border.setOpaque(true);
                    border.setBackground(borderColor);
                    // Horizontal strips ask only for a height and vertical strips only for a
                    // width; the fill set in buildCells stretches them along the cell.
                    border.setReqSize(new Dimension(0, borderWidth));
                    this.borderRows[k][l] = border;
                }
            }
        }
        else {
            this.borderRows = null;
        }
        if (visibleCols > 1) {
            this.borderCols = new ViewCanvas[visibleRows][visibleCols - 1];
            final Color borderColor = this.panel.getBorderColor();
            for (int k = 0; k < visibleRows; ++k) {
                for (int l = 0; l < this.borderCols[k].length; ++l) {
                    final ViewCanvas border = new ViewCanvas();
                    border.setOpaque(true);
                    border.setBackground(borderColor);
                    border.setReqSize(new Dimension(borderWidth, 0));
                    this.borderCols[k][l] = border;
                }
            }
        }
        else {
            this.borderCols = null;
        }
        this.frames = new Window[visibleRows * visibleCols];
    }
    
    public void setVisibleCanvas(final MolPainterCommon molPainterCommon, final int visibleIndex, final int record) {
        // Binds a record to the canvas at a visible position, creating and storing a painter for
        // its document on first display.
        super.setVisibleCanvas(molPainterCommon, visibleIndex, record);
        MolPainter molPainter = this.getMolPainter(record);
        final MDocument cachedDocument = this.getCachedDocument(record, 0);
        if (molPainter == null) {
            this.setMolPainter(record, 0, molPainter = this.panel.createMolPainter(cachedDocument));
        }
        // Positions beyond the created canvases are ignored.
        if (visibleIndex < this.canvases.size()) {
            final ViewCanvas viewCanvas = (ViewCanvas)this.canvases.get(visibleIndex);
            viewCanvas.setDocument(cachedDocument, molPainter, record);
            viewCanvas.setCenter(this.getMolCenter(record));
            viewCanvas.repaint();
        }
    }
    
    public void setAnimated(final int record, final boolean animated) {
    }
    
    public ViewCanvas getCanvas(final int record) {
        int visibleCellIndex;
        try {
            // Returns null for a record out of view or when the division by a zero per-cell count
            // throws.
            visibleCellIndex = this.visibleCellIndex(record, this.canvasCounts);
        }
        catch (ArithmeticException ex) {
            return null;
        }
        final int size = this.canvases.size();
        return (visibleCellIndex >= 0 && visibleCellIndex < size) ? (ViewCanvas)this.canvases.get(visibleCellIndex) : null;
    }
    
    protected void setTableContentsEnabled(final boolean enabled) {
        // Disabling turns every visible component off. Enabling does not just turn them on:
        // buttons reapply their stored actions, so those without an action stay disabled, and text
        // fields follow their stored enabled flags.
        for (int size = this.canvases.size(), i = 0; i < size; ++i) {
            ((ViewCanvas)this.canvases.get(i)).setEnabled(enabled);
        }
        for (int size = this.buttonsB.size(), j = 0; j < size; ++j) {
            if (enabled) {
                // Visible positions are mapped back to absolute indices to find the stored action.
                final int absoluteIndex = this.absoluteCellIndex(j, this.buttonBCounts);
                this.setActionB(absoluteIndex, this.buttonBActions[absoluteIndex]);
            }
            else {
                ((MolButton)this.buttonsB.get(j)).setEnabled(false);
            }
        }
        for (int size = this.buttonsC.size(), k = 0; k < size; ++k) {
            if (enabled) {
                final int absoluteIndex = this.absoluteCellIndex(k, this.buttonCCounts);
                // The deselect slot (even index) is reapplied; setActionC looks at both actions of
                // the checkbox either way.
                this.setActionC(absoluteIndex << 1, this.buttonCActions[absoluteIndex << 1]);
            }
            else {
                ((MolButton)this.buttonsC.get(k)).setEnabled(false);
            }
        }
        for (int size = this.textComponents.size(), l = 0; l < size; ++l) {
            final JTextComponent textComponent = (JTextComponent)this.textComponents.get(l);
            if (enabled) {
                textComponent.setEnabled(this.isStoredTextEnabled(this.absoluteCellIndex(l, this.textCounts)));
            }
            else {
                textComponent.setEnabled(enabled);
            }
        }
        for (int size = this.imageButtons.size(), m = 0; m < size; ++m) {
            ((MolButton)this.imageButtons.get(m)).setEnabled(enabled);
        }
    }
    
    protected void removeCellFromPanel(final int record) {
        // Takes a visible canvas off the panel; a record out of view is ignored.
        final ViewCanvas canvas = this.getCanvas(record);
        if (canvas != null) {
            this.panel.remove(canvas);
        }
    }
    
    protected void addCanvasAgain(final int record, final int molIndex) {
        // Resets the canvas to grid mode and re-adds it with its saved constraints.
        final ViewCanvas canvas = this.getCanvas(record);
        if (canvas != null) {
            canvas.setWinmode(0);
            this.addComponent(canvas, (GridBagConstraints)this.canvasConstraints.get(canvas));
        }
    }
    
    private void addComponent(final Component component, final GridBagConstraints gridBagConstraints) {
        // Each addition validates and repaints the panel, so adding many components repeats that
        // work for each one.
        final GridBagLayout layout = (GridBagLayout)this.panel.getLayout();
        this.panel.add(component);
        layout.setConstraints(component, gridBagConstraints);
        this.panel.validate();
        this.panel.repaint();
    }
    
    public int getVisibleRows() {
        return this.visibleRows;
    }
    
    public int getVisibleCols() {
        return this.visibleCols;
    }
    
    public int getVisibleCellIndex(final int index) {
        return this.visibleCellIndex(index, this.canvasCounts);
    }
    
    public int getAbsoluteCellIndex(final int index) {
        return this.absoluteCellIndex(index, this.canvasCounts);
    }
    
    public void setBorderWidth(final int width) {
        // Resizes the border strips, then validates the panel to lay them out again.
        if (this.borderRows != null) {
            for (int i = 0; i < this.borderRows.length; ++i) {
                for (int j = 0; j < this.borderRows[i].length; ++j) {
                    final ViewCanvas viewCanvas = this.borderRows[i][j];
                    viewCanvas.setReqSize(new Dimension(0, width));
                    viewCanvas.invalidate();
                }
            }
        }
        if (this.borderCols != null) {
            for (int k = 0; k < this.borderCols.length; ++k) {
                for (int l = 0; l < this.borderCols[k].length; ++l) {
                    final ViewCanvas viewCanvas = this.borderCols[k][l];
                    viewCanvas.setReqSize(new Dimension(width, 0));
                    viewCanvas.invalidate();
                }
            }
        }
        this.panel.validate();
    }
    
    public String getL(final int index) {
        int visibleCellIndex;
        try {
            // Visible labels answer from the component, the others from stored values; a zero
            // per-cell count makes the division throw, and null is returned.
            visibleCellIndex = this.visibleCellIndex(index, this.labelCounts);
        }
        catch (ArithmeticException ex) {
            return null;
        }
        if (visibleCellIndex >= 0) {
            return ((JLabel)this.labels.get(visibleCellIndex)).getText();
        }
        return this.getStoredLabel(index);
    }
    
    private String getStoredLabel(final int index) {
        // Header labels come from headerLabels; a data label index splits into record and
        // position: with 3 header labels and 2 per cell, index 10 gives offset 7, record 3,
        // position 1. Without counts, one label per cell is assumed.
        final int headerPerCell = (this.labelCounts != null) ? this.labelCounts[0] : 1;
        final int perCell = (this.labelCounts != null) ? this.labelCounts[1] : 1;
        if (index < this.headerCellCount * headerPerCell) {
            return this.headerLabels[index];
        }
        final int offset = index - this.headerCellCount * headerPerCell;
        return this.storage.getL(offset / perCell, offset % perCell);
    }
    
    public void setL(final int index, final String text) {
        // Updates a visible label and the stored value; when a zero per-cell count makes the
        // division throw, both steps are skipped without notice.
        try {
            final int visibleCellIndex = this.visibleCellIndex(index, this.labelCounts);
            if (visibleCellIndex >= 0) {
                ((JLabel)this.labels.get(visibleCellIndex)).setText(text);
            }
            this.setStoredLabel(index, text);
            this.panel.validate();
        }
        catch (ArithmeticException ex) {}
    }
    
    private void setStoredLabel(final int index, final String text) {
        final int headerPerCell = (this.labelCounts != null) ? this.labelCounts[0] : 1;
        final int perCell = (this.labelCounts != null) ? this.labelCounts[1] : 1;
        if (index < this.headerCellCount * headerPerCell) {
            this.headerLabels[index] = text;
        }
        else {
            final int offset = index - this.headerCellCount * headerPerCell;
            synchronized (this.storage) {
                this.storage.setL(offset / perCell, offset % perCell, text);
            }
        }
    }
    
    public void setRecordIDBackground(final int record, final Color color) {
        // A null colour is stored as 0, which updateLabels treats as no colour: the cell's first
        // label turns transparent with default colours.
        this.storage.setIDBackgroundRGBA(record, (color != null) ? color.getRGB() : 0);
        this.updateLabels(record);
    }
    
    public void setRecordIDForeground(final int record, final Color color) {
        this.storage.setIDForegroundRGBA(record, (color != null) ? color.getRGB() : 0);
        this.updateLabels(record);
    }
    
    public void setActionB(final int index, final String action) {
        // Stores the action and sets the state: 2 for a non-empty action with the button enabled,
        // 1 for an empty string, 0 for null.
        this.buttonBActions[index] = action;
        final int visibleCellIndex = this.visibleCellIndex(index, this.buttonBCounts);
        final boolean enabled = action != null && action.length() != 0;
        this.buttonBStates[index] = (byte)(enabled ? 2 : ((action != null) ? 1 : 0));
        if (visibleCellIndex >= 0) {
            ((MolButton)this.buttonsB.get(visibleCellIndex)).setEnabled(enabled);
        }
    }
    
    public void setActionC(final int index, final String action) {
        // index is an action slot, 2 × checkbox plus 0 for the deselect action or 1 for the select
        // action, so index ^ 1 is the other action of the same checkbox and index >> 1 the
        // checkbox. Slot 7 is checkbox 3's select action, paired with slot 6.
        this.buttonCActions[index] = action;
        // the paired action of the same checkbox (selected/deselected)
        final String otherAction = this.buttonCActions[index ^ 0x1];
        // State 2 (enabled) when either action is non-empty, 1 when only empty strings are set, 0
        // when neither action is set.
        final boolean present = action != null || otherAction != null;
        final boolean hasAction = action != null && action.length() != 0;
        final boolean hasOtherAction = otherAction != null && otherAction.length() != 0;
        final boolean enabled = hasAction || hasOtherAction;
        this.buttonCStates[index >> 1] = (byte)(enabled ? 2 : (present ? 1 : 0));
        final int visibleCellIndex = this.visibleCellIndex(index >> 1, this.buttonCCounts);
        if (visibleCellIndex >= 0) {
            ((MolButton)this.buttonsC.get(visibleCellIndex)).setEnabled(enabled);
        }
    }
    
    public boolean getC(final int index) {
        // A visible checkbox reports its live state, others the state kept by saveCheckboxes or
        // setC.
        final int visibleCellIndex = this.visibleCellIndex(index, this.buttonCCounts);
        if (visibleCellIndex >= 0) {
            return ((MolButton)this.buttonsC.get(visibleCellIndex)).isSelected();
        }
        return this.buttonCSelected[index];
    }
    
    public void setC(final int index, final boolean selected) {
        // The stored state is kept in step, so the value survives scrolling.
        this.buttonCSelected[index] = selected;
        final int visibleCellIndex = this.visibleCellIndex(index, this.buttonCCounts);
        if (visibleCellIndex >= 0) {
            ((MolButton)this.buttonsC.get(visibleCellIndex)).setSelected(selected);
        }
    }
    
    public String getT(final int index) {
        // A visible field answers from the component, others from the stored text.
        final int visibleCellIndex = this.visibleCellIndex(index, this.textCounts);
        if (visibleCellIndex >= 0) {
            return ((JTextComponent)this.textComponents.get(visibleCellIndex)).getText();
        }
        return this.getStoredText(index);
    }
    
    /**
     * Same split as getStoredLabel, for text fields.
     */
    private String getStoredText(final int index) {
        // With 2 header texts and 3 per cell, index 9 gives offset 7: record 2, position 1.
        final int headerPerCell = (this.textCounts != null) ? this.textCounts[0] : 1;
        final int perCell = (this.textCounts != null) ? this.textCounts[1] : 1;
        if (index < this.headerCellCount * headerPerCell) {
            return this.headerTexts[index];
        }
        final int offset = index - this.headerCellCount * headerPerCell;
        return this.storage.getT(offset / perCell, offset % perCell);
    }
    
    public void setT(final int index, final String text) {
        // A null text disables the field and stores an empty string; any other text, even an empty
        // one, enables it.
        final boolean enabled = text != null;
        final String value = enabled ? text : "";
        this.setStoredText(index, value);
        this.setStoredTextEnabled(index, enabled);
        final int visibleCellIndex = this.visibleCellIndex(index, this.textCounts);
        if (visibleCellIndex >= 0) {
            final JTextComponent textComponent = (JTextComponent)this.textComponents.get(visibleCellIndex);
            textComponent.setEnabled(enabled);
            textComponent.setText(value);
        }
    }
    
    private void setStoredText(final int index, final String text) {
        final int headerPerCell = (this.textCounts != null) ? this.textCounts[0] : 1;
        final int perCell = (this.textCounts != null) ? this.textCounts[1] : 1;
        if (index < this.headerCellCount * headerPerCell) {
            this.headerTexts[index] = text;
        }
        else {
            final int offset = index - this.headerCellCount * headerPerCell;
            synchronized (this.storage) {
                this.storage.setT(offset / perCell, offset % perCell, text);
            }
        }
    }
    
    private boolean isStoredTextEnabled(final int index) {
        // Enabled flags follow the same header and record split as stored texts.
        final int headerPerCell = (this.textCounts != null) ? this.textCounts[0] : 1;
        final int perCell = (this.textCounts != null) ? this.textCounts[1] : 1;
        if (index < this.headerCellCount * headerPerCell) {
            return this.headerTextEnabled[index];
        }
        final int offset = index - this.headerCellCount * headerPerCell;
        return this.storage.isEnabledT(offset / perCell, offset % perCell);
    }
    
    private void setStoredTextEnabled(final int index, final boolean textEnabled) {
        final int headerPerCell = (this.textCounts != null) ? this.textCounts[0] : 1;
        final int perCell = (this.textCounts != null) ? this.textCounts[1] : 1;
        if (index < this.headerCellCount * headerPerCell) {
            this.headerTextEnabled[index] = textEnabled;
        }
        else {
            final int offset = index - this.headerCellCount * headerPerCell;
            synchronized (this.storage) {
                this.storage.setEnabledT(offset / perCell, offset % perCell, textEnabled);
            }
        }
    }
    
    public AbstractButton getVisibleButtonB(final int index) {
        // Takes a visible index, not an absolute one.
        return (AbstractButton)this.buttonsB.get(index);
    }
    
    public AbstractButton getVisibleButtonC(final int index) {
        return (AbstractButton)this.buttonsC.get(index);
    }
    
    public int indexOfButtonC(final AbstractButton abstractButton) {
        return this.buttonsC.indexOf(abstractButton);
    }
    
    public int indexOfButtonB(final AbstractButton abstractButton) {
        return this.buttonsB.indexOf(abstractButton);
    }
    
    public void unsetWinmode(final int record, final MolPainter molPainter, final double scale) {
        // Sets the painter's screen to the requested size of the record's canvas type, and its
        // scale to the given one or, when that is not positive, to the largest that fits. Header
        // canvases cycle through header types and data canvases through data types: with
        // canvasCounts {1, 2} and 4 header cells, record 9 uses size 1 + (9 − 4) % 2 = 2.
        final int headerLimit = this.headerCellCount * this.canvasCounts[0];
        int sizeIndex;
        if (record < headerLimit) {
            // A header record with no header canvas types gets -1 and is left alone.
            sizeIndex = ((this.canvasCounts[0] != 0) ? (record % this.canvasCounts[0]) : -1);
        }
        else {
            sizeIndex = this.canvasCounts[0] + (record - headerLimit) % this.canvasCounts[1];
        }
        if (sizeIndex >= 0) {
            final Dimension dim = this.cellSizes[sizeIndex];
            molPainter.setScreen(dim);
            molPainter.setScale((scale > 0.0) ? scale : molPainter.maxScale(dim));
        }
    }
    
    protected void setVisibleCell(final int cell) {
        // Rebinds every canvas of one cell, stopping at the first one out of view. The cell's
        // first canvas index counts the canvases of all earlier cells: with 4 header cells and
        // canvasCounts {0, 2}, cell 6 starts at 0 × 4 + 2 × 2 = 4.
        for (int headerCells = (cell < this.headerCellCount) ? cell : this.headerCellCount, dataCells = (cell < this.headerCellCount) ? 0 : (cell - this.headerCellCount), first = this.canvasCounts[0] * headerCells + this.canvasCounts[1] * dataCells, kind = (cell < this.headerCellCount) ? 0 : 1, i = 0; i < this.canvasCounts[kind]; ++i) {
            final int record = first + i;
            final int visibleCellIndex = this.visibleCellIndex(record, this.canvasCounts);
            if (visibleCellIndex < 0) {
                break;
            }
            this.panel.setVisibleCanvas(visibleCellIndex, record);
        }
        // The other kinds follow, each working out its first index the same way.
        this.updateLabels(cell);
        this.updateButtonsB(cell);
        this.updateButtonsC(cell);
        this.updateTexts(cell);
        this.updateImages(cell);
    }
    
    private void updateLabels(final int cell) {
        // Stored labels are shown only for indices within the header plus the sized records;
        // others are blanked. The ID colours apply only to the cell's first label, which becomes
        // opaque when a background is set.
        final int headerCells = (cell < this.headerCellCount) ? cell : this.headerCellCount;
        final int dataCells = (cell < this.headerCellCount) ? 0 : (cell - this.headerCellCount);
        final int first = this.labelCounts[0] * headerCells + this.labelCounts[1] * dataCells;
        final int kind = (cell < this.headerCellCount) ? 0 : 1;
        final int idBackgroundRGBA = this.storage.getIDBackgroundRGBA(cell);
        final int idForegroundRGBA = this.storage.getIDForegroundRGBA(cell);
        for (int i = 0; i < this.labelCounts[kind]; ++i) {
            final int index = first + i;
            final int visibleCellIndex = this.visibleCellIndex(index, this.labelCounts);
            if (visibleCellIndex < 0) {
                break;
            }
            final JLabel label = (JLabel)this.labels.get(visibleCellIndex);
            label.setText((index < this.headerCellCount * this.labelCounts[0] + this.storage.getSize() * this.labelCounts[1]) ? this.getStoredLabel(index) : "");
            if (i == 0) {
                label.setOpaque(idBackgroundRGBA != 0);
                label.setBackground((idBackgroundRGBA != 0) ? new Color(idBackgroundRGBA, true) : null);
                label.setForeground((idForegroundRGBA != 0) ? new Color(idForegroundRGBA, true) : null);
            }
        }
    }
    
    private void updateButtonsB(final int cell) {
        // Buttons with state 2 are enabled; a button whose cell defined none (state 0) shows no
        // text.
        final int headerCells = (cell < this.headerCellCount) ? cell : this.headerCellCount;
        final int dataCells = (cell < this.headerCellCount) ? 0 : (cell - this.headerCellCount);
        final int first = this.buttonBCounts[0] * headerCells + this.buttonBCounts[1] * dataCells;
        final int kind = (cell < this.headerCellCount) ? 0 : 1;
        for (int i = 0; i < this.buttonBCounts[kind]; ++i) {
            final int visibleCellIndex = this.visibleCellIndex(first + i, this.buttonBCounts);
            if (visibleCellIndex < 0) {
                break;
            }
            final MolButton molButton = (MolButton)this.buttonsB.get(visibleCellIndex);
            molButton.setEnabled(this.buttonBStates[first + i] == 2);
            // Indices beyond the configured buttons are shown blank.
            if (this.buttonBTexts.length > first + i) {
                molButton.setText(0, (this.buttonBStates[first + i] != 0) ? this.buttonBTexts[first + i] : "");
            }
            else {
                molButton.setText(0, "");
            }
        }
    }
    
    private void updateButtonsC(final int cell) {
        // A checkbox with state 0, or beyond the configured ones, is shown unselected and disabled
        // with a one-space caption; otherwise it shows its stored selection and both captions.
        final int headerCells = (cell < this.headerCellCount) ? cell : this.headerCellCount;
        final int dataCells = (cell < this.headerCellCount) ? 0 : (cell - this.headerCellCount);
        final int first = this.buttonCCounts[0] * headerCells + this.buttonCCounts[1] * dataCells;
        final int kind = (cell < this.headerCellCount) ? 0 : 1;
        for (int i = 0; i < this.buttonCCounts[kind]; ++i) {
            final int visibleCellIndex = this.visibleCellIndex(first + i, this.buttonCCounts);
            if (visibleCellIndex < 0) {
                break;
            }
            final MolButton molButton = (MolButton)this.buttonsC.get(visibleCellIndex);
            if (this.buttonCSelected.length > first + i) {
                molButton.setEnabled(this.buttonCStates[first + i] == 2);
                if (this.buttonCStates[first + i] > 0) {
                    molButton.setSelected(this.buttonCSelected[first + i]);
                    molButton.setText(0, this.buttonCTexts[first + i][0]);
                    molButton.setText(1, this.buttonCTexts[first + i][1]);
                }
                else {
                    molButton.setSelected(false);
                    molButton.setText(0, " ");
                }
            }
            else {
                molButton.setEnabled(false);
                molButton.setSelected(false);
                molButton.setText(0, " ");
            }
        }
    }
    
    private void updateTexts(final int cell) {
        // A field is filled and enabled only when its record exists and its stored flag is on;
        // otherwise it is cleared and disabled.
        final int headerCells = (cell < this.headerCellCount) ? cell : this.headerCellCount;
        final int dataCells = (cell < this.headerCellCount) ? 0 : (cell - this.headerCellCount);
        final int first = this.textCounts[0] * headerCells + this.textCounts[1] * dataCells;
        final int kind = (cell < this.headerCellCount) ? 0 : 1;
        for (int i = 0; i < this.textCounts[kind]; ++i) {
            final int visibleCellIndex = this.visibleCellIndex(first + i, this.textCounts);
            if (visibleCellIndex < 0) {
                break;
            }
            final JTextComponent textComponent = (JTextComponent)this.textComponents.get(visibleCellIndex);
            if (first + i < this.headerCellCount * this.textCounts[0] + this.storage.getSize() * this.textCounts[1] && this.isStoredTextEnabled(first + i)) {
                textComponent.setEnabled(true);
                textComponent.setText(this.getStoredText(first + i));
            }
            else {
                textComponent.setEnabled(false);
                textComponent.setText("");
            }
        }
    }
    
    private void updateImages(final int cell) {
        // Icons load on first display and are cached in images[index][0]. A MediaTracker waits for
        // every icon started in this call, so the method blocks until they finish. A button is
        // clickable, and listened to by the panel, only when a link is set.
        final int headerCells = (cell < this.headerCellCount) ? cell : this.headerCellCount;
        final int dataCells = (cell < this.headerCellCount) ? 0 : (cell - this.headerCellCount);
        final int first = this.imageCounts[0] * headerCells + this.imageCounts[1] * dataCells;
        final int kind = (cell < this.headerCellCount) ? 0 : 1;
        MediaTracker mediaTracker = null;
        for (int i = 0; i < this.imageCounts[kind]; ++i) {
            final int index = first + i;
            final int visibleCellIndex = this.visibleCellIndex(index, this.imageCounts);
            if (visibleCellIndex < 0) {
                break;
            }
            final MolButton molButton = (MolButton)this.imageButtons.get(visibleCellIndex);
            if (this.images.length > index) {
                Image image;
                if ((image = this.images[index][0]) == null) {
                    final String url = this.imageUrls[index][0];
                    if (url != null && url.length() != 0) {
                        this.images[index][0] = (image = this.panel.getImage(url));
                        if (image != null) {
                            if (mediaTracker == null) {
                                mediaTracker = new MediaTracker(this.panel);
                            }
                            mediaTracker.addImage(image, 0);
                        }
                    }
                }
                molButton.setIcon(image);
                final boolean clickable = this.imageUrls[index][1] != null;
                molButton.setStyle(clickable ? 0 : 1);
                // The listener is removed first, so repeated rebinding never registers the panel
                // twice.
                molButton.removeMouseListener(this.panel);
                if (clickable) {
                    molButton.addMouseListener(this.panel);
                }
            }
            else {
                molButton.setIcon((Image)null);
                molButton.setStyle(1);
                molButton.removeMouseListener(this.panel);
            }
            molButton.repaint();
        }
        if (mediaTracker != null) {
            try {
                // An interrupt only ends the wait early.
                mediaTracker.waitForAll();
            }
            catch (InterruptedException ex) {}
        }
    }
    
    protected void visibleCells(final boolean visible) {
        // visible true rebinds each visible cell, false saves its checkbox states; header cells
        // come first, then the data rows. The data cell number leaves out the header row: with 4
        // columns and a header, grid row 2 column 1 is cell 4 + (2 − 1) × 4 + 1 = 9.
        final int columnCount = this.getColumnCount();
        for (int i = 0; i < this.headerVisibleCols; ++i) {
            if (visible) {
                this.setVisibleCell(this.firstVisibleCol + i);
            }
            else {
                this.saveCheckboxes(this.firstVisibleCol + i);
            }
        }
        for (int lastRow = this.firstVisibleRow + this.visibleRows - this.headerCellCount / columnCount, j = this.firstVisibleRow; j < lastRow; ++j) {
            for (int k = this.firstVisibleCol; k < this.firstVisibleCol + this.visibleCols; ++k) {
                final int cell = this.headerCellCount + (j - this.headerCellCount / columnCount) * columnCount + k;
                if (visible) {
                    this.setVisibleCell(cell);
                }
                else {
                    this.saveCheckboxes(cell);
                }
            }
        }
        // Validation lays out the rebound components once at the end.
        if (visible) {
            this.panel.validate();
        }
    }
    
    protected void mouseReleasedOver(final MolButton molButton) {
        // Handles a release over a checkbox, a push button or an image button, looked up in that
        // order by identity in the visible lists.
        int index;
        if ((index = this.buttonsC.indexOf(molButton)) != -1) {
            // typeIndex is the button's position among its cell's checkbox types, header types
            // before data types; it selects the group.
            final int absoluteIndex = this.absoluteCellIndex(index, this.buttonCCounts);
            int typeIndex;
            if (index < this.buttonCCounts[0] * this.visibleCols) {
                typeIndex = index % this.buttonCCounts[0];
            }
            else {
                typeIndex = this.buttonCCounts[0] + (index - this.buttonCCounts[0] * this.visibleCols) % this.buttonCCounts[1];
            }
            final int group = this.checkboxGroups[typeIndex];
            // Group members sit in the same cell, so a member's visible index is this button's
            // index shifted by the type difference; each selected member is deselected and its
            // deselect action fired before this button's own action.
            if (group != -1) {
                // deselect the other members of the checkbox group
                for (final Integer member : (List<Integer>)this.checkboxGroupLists.get(group)) {
                    final int memberType = member;
                    if (memberType != typeIndex) {
                        final MolButton other;
                        if ((other = (MolButton)this.buttonsC.get(index + memberType - typeIndex)).isSelected()) {
                            other.setSelected(false);
                            this.fireButtonCAction(other, absoluteIndex + memberType - typeIndex);
                        }
                    }
                }
            }
            this.fireButtonCAction(molButton, absoluteIndex);
        }
        else if ((index = this.buttonsB.indexOf(molButton)) != -1) {
            final int absoluteIndex = this.absoluteCellIndex(index, this.buttonBCounts);
            int typeIndex;
            if (index < this.buttonBCounts[0] * this.visibleCols) {
                typeIndex = index % this.buttonBCounts[0];
            }
            else {
                typeIndex = this.buttonBCounts[0] + (index - this.buttonBCounts[0] * this.visibleCols) % this.buttonBCounts[1];
            }
            // The target names the window or frame for URL actions.
            final String target = this.buttonBTargets[typeIndex];
            String buttonBAction = this.buttonBActions[absoluteIndex];
            // Only the first occurrence of the key followed by 'C' is replaced.
            final String key = this.buttonBKeys[absoluteIndex] + 'C';
            int keyIndex;
            if ((keyIndex = buttonBAction.indexOf(key)) != -1) {
                // replace the key with the checkbox states as hexadecimal digits
                final StringBuffer sb = new StringBuffer(buttonBAction.substring(0, keyIndex));
                sb.append(buttonBAction.substring(keyIndex + key.length()));
                // Every 4 visible checkboxes give one hex digit, each inserted at the same place,
                // so later digits land in front and the whole reads as one hex number with the
                // first checkbox as its lowest bit. Six checkboxes with the first, second and
                // sixth selected give '3', then '2' in front: '23'.
                int bits = 0;
                int bit = 1;
                boolean pending = true;
                // Only visible checkboxes, in visible order, are encoded.
                for (final MolButton checkbox : (List<MolButton>)this.buttonsC) {
                    if (checkbox.isSelected()) {
                        bits |= bit;
                    }
                    // pending marks a partly filled group that still needs its digit. With no
                    // checkboxes at all, its initial value still writes a single "0".
                    pending = true;
                    if ((bit <<= 1) == 16) {
                        sb.insert(keyIndex, Integer.toString(bits, 16));
                        bits = 0;
                        bit = 1;
                        pending = false;
                    }
                }
                if (pending) {
                    sb.insert(keyIndex, Integer.toString(bits, 16));
                }
                buttonBAction = sb.toString();
            }
            // 'js:' actions go to the panel's script runner; anything else non-empty is resolved
            // against the applet's document base and opened in the target. Outside an applet URL
            // actions do nothing.
            final String trimmedAction = buttonBAction.trim();
            if (trimmedAction.startsWith("js:")) {
                this.panel.js(trimmedAction);
            }
            else if (trimmedAction.length() > 0) {
                try {
                    final JApplet applet = this.panel.getApplet();
                    if (applet != null) {
                        final URL url = new URL(applet.getDocumentBase(), trimmedAction);
                        applet.getAppletContext().showDocument(url, target);
                    }
                }
                catch (MalformedURLException ex) {
                    System.err.println("Bad url for button: " + trimmedAction);
                    ex.printStackTrace();
                }
            }
        }
        else if ((index = this.imageButtons.indexOf(molButton)) != -1) {
            // 'js:' links run a script; others open the large image in an image window, one reused
            // per image index, loading the image once.
            final int absoluteIndex = this.absoluteCellIndex(index, this.imageCounts);
            final String url = this.imageUrls[absoluteIndex][1];
            if (url.startsWith("js:")) {
                this.panel.js(url);
            }
            else {
                JFrame imageFrame;
                if ((imageFrame = this.imageFrames[absoluteIndex]) == null) {
                    imageFrame = (JFrame)MarvinModule.load("view.swing.ImageViewFrame", this.panel);
                    this.imageFrames[absoluteIndex] = imageFrame;
                }
                Image image;
                if ((image = this.images[absoluteIndex][1]) == null) {
                    this.images[absoluteIndex][1] = (image = this.panel.getImage(url));
                }
                // The fourth argument stays null.
                final Object[] args = new Object[4];
                args[0] = image;
                args[1] = this.panel;
                args[2] = this.imageTitles[absoluteIndex];
                ((CallbackIface)imageFrame).callback("init", args);
                this.panel.showWindow(imageFrame);
            }
        }
    }
    
    /**
     * With a selectable, selected cell, the keys move the selection; otherwise they scroll. Moving
     * back first asks confirmScrollBack, which refuses on a non-seekable source when the rows are
     * gone.
     */
    protected void keyPressed(final int keyCode) {
        // Selection mode needs both a selected cell and a selectable panel.
        if (this.panel.getSelectedCellIndex() >= 0 && this.panel.isSelectable()) {
            final int totalRows = this.getTotalRows();
            final int columnCount = this.getColumnCount();
            int selectedCellIndex = this.panel.getSelectedCellIndex();
            if (selectedCellIndex < 0) {
                selectedCellIndex = this.firstVisibleRow * columnCount - this.headerCellCount + this.canvasCounts[0] + this.firstVisibleCol;
            }
            int col = selectedCellIndex % columnCount;
            int row = selectedCellIndex / columnCount;
            // Home goes to the first data row and column; asking is skipped when already on that
            // row.
            if (keyCode == KeyEvent.VK_HOME) {
                if (row != this.headerCellCount / columnCount && !this.confirmScrollBack(0)) {
                    return;
                }
                row = this.headerCellCount / columnCount;
                col = 0;
            }
            else if (keyCode == KeyEvent.VK_END) {
                if (row != totalRows - 1 && !this.confirmJumpToEnd()) {
                    return;
                }
                // While the record count is not final, End targets the last full page rather than
                // the last cell.
                if (this.storage.isSizeFinal()) {
                    row = totalRows - 1;
                    col = columnCount - 1;
                }
                else {
                    row = this.getTotalRows() - this.getVisibleRows();
                    col = this.getColumnCount() - this.getVisibleCols();
                }
            }
            else if (keyCode == KeyEvent.VK_DOWN) {
                ++row;
            }
            else if (keyCode == KeyEvent.VK_UP) {
                if (row != this.headerCellCount / columnCount && !this.confirmScrollBack(1)) {
                    return;
                }
                --row;
            }
            else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                row += this.visibleRows;
            }
            else if (keyCode == KeyEvent.VK_PAGE_UP) {
                if (row != this.headerCellCount / columnCount && !this.confirmScrollBack(this.getVisibleRows())) {
                    return;
                }
                row -= this.visibleRows;
            }
            else if (keyCode == KeyEvent.VK_RIGHT) {
                ++col;
            }
            else if (keyCode == KeyEvent.VK_LEFT) {
                --col;
            }
            else if (keyCode == KeyEvent.VK_ENTER) {
                this.panel.doubleClick(selectedCellIndex);
                return;
            }
            // selectCell clamps the new row and column, so Down on the last row or Left on column
            // 0 changes nothing.
            this.selectCell(row, col);
        }
        else {
            // In scroll mode Left and Right move the horizontal bar one column, clamped to 0 ..
            // maximum − visible amount.
            if (this.horizontalBar != null) {
                final int value = this.horizontalBar.getValue();
                int newValue = value;
                final int visibleAmount = this.horizontalBar.getVisibleAmount();
                final int maxValue = this.horizontalBar.getMaximum() - visibleAmount;
                if (keyCode == KeyEvent.VK_RIGHT) {
                    newValue = value + 1;
                }
                else if (keyCode == KeyEvent.VK_LEFT) {
                    newValue = value - 1;
                }
                if (newValue > maxValue) {
                    newValue = maxValue;
                }
                if (newValue < 0) {
                    newValue = 0;
                }
                if (newValue != value) {
                    this.horizontalBar.setValue(newValue);
                }
            }
            // Down moves one row and Page Down a visible amount; scrollVerticalTo clamps. Home, Up
            // and Page Up first ask whether the earlier rows are still reachable, End whether the
            // source is rewindable.
            if (this.verticalBar != null) {
                final int value = this.verticalBar.getValue();
                int newValue = value;
                final int visibleAmount = this.verticalBar.getVisibleAmount();
                final int maxValue = this.verticalBar.getMaximum() - visibleAmount;
                if (keyCode == KeyEvent.VK_HOME) {
                    if (value != 0 && !this.confirmScrollBack(0)) {
                        return;
                    }
                    newValue = 0;
                }
                else if (keyCode == KeyEvent.VK_END) {
                    if (maxValue != value && !this.confirmJumpToEnd()) {
                        return;
                    }
                    newValue = maxValue;
                }
                else if (keyCode == KeyEvent.VK_DOWN) {
                    newValue = value + 1;
                }
                else if (keyCode == KeyEvent.VK_UP) {
                    if (value != 0 && !this.confirmScrollBack(1)) {
                        return;
                    }
                    newValue = value - 1;
                }
                else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                    newValue = value + visibleAmount;
                }
                else if (keyCode == KeyEvent.VK_PAGE_UP) {
                    if (!this.confirmScrollBack(this.getVisibleRows())) {
                        return;
                    }
                    newValue = value - visibleAmount;
                }
                this.scrollVerticalTo(newValue);
            }
        }
    }
    
    public void mouseWheelMoved(final MouseWheelEvent mouseWheelEvent) {
        // Each wheel event moves one row whatever its rotation amount; an upward move is refused
        // when the previous row cannot be fetched.
        if (this.verticalBar != null) {
            final int value = this.verticalBar.getValue();
            int newValue;
            if (mouseWheelEvent.getWheelRotation() < 0) {
                if (value != 0 && !this.confirmScrollBack(1)) {
                    return;
                }
                newValue = value - 1;
            }
            else {
                newValue = value + 1;
            }
            this.scrollVerticalTo(newValue);
        }
    }
    
    private void selectCell(int row, int col) {
        // Clamps row to the data rows below the header and col to the grid, then forms the cell
        // index row × columns − header cells + header canvas count + col: with 4 columns and a
        // header without canvases, row 2 column 1 gives 8 − 4 + 0 + 1 = 5. The panel's selection
        // is set only when it changes.
        final int totalRows = this.getTotalRows();
        final int columnCount = this.getColumnCount();
        int selectedCellIndex = this.panel.getSelectedCellIndex();
        if (selectedCellIndex < 0) {
            selectedCellIndex = this.firstVisibleRow * columnCount - this.headerCellCount + this.canvasCounts[0] + this.firstVisibleCol;
        }
        if (row < this.headerCellCount / columnCount) {
            row = this.headerCellCount / columnCount;
        }
        else if (row >= totalRows) {
            row = totalRows - 1;
        }
        if (col < 0) {
            col = 0;
        }
        else if (col >= columnCount) {
            col = columnCount - 1;
        }
        final int newIndex = row * columnCount - this.headerCellCount + this.canvasCounts[0] + col;
        if (newIndex != selectedCellIndex) {
            this.panel.setSelectedCellIndex(newIndex);
        }
    }
    
    private void scrollVerticalTo(int target) {
        // Clamps to 0 .. maximum − visible amount; setting the bar value fires
        // adjustmentValueChanged, which does the scrolling.
        final int value = this.verticalBar.getValue();
        final int visibleAmount = this.verticalBar.getVisibleAmount();
        final int maxValue = this.verticalBar.getMaximum() - visibleAmount;
        if (target > maxValue) {
            target = maxValue;
        }
        if (target < 0) {
            target = 0;
        }
        if (target != value) {
            this.verticalBar.setValue(target);
        }
    }
    
    private boolean isRowFetchable(int row) {
        // A rewindable source can reach any row. Otherwise a row is fetchable while its first
        // record lies within the cache capacity behind the source's read position: with position
        // 500, capacity 200 and 4 columns, row 80 (first record 320) is reachable and row 70 (280)
        // is not. The header row is subtracted first.
        if (this.storage.isRewindable()) {
            return true;
        }
        if (this.headerCellCount > 0) {
            --row;
        }
        final int firstRecord = row * this.getColumnCount();
        return this.storage.getDocSourcePosition() - firstRecord <= this.storage.getCacheCapacity();
    }
    
    private boolean canAccessRow(final int rowsBack) {
        // rowsBack counts rows back from the first visible row.
        return (this.storage.isRewindable() && rowsBack == 0) || this.isRowFetchable(this.firstVisibleRow - rowsBack);
    }
    
    private boolean confirmScrollBack(final int rowsBack) {
        // Warns the user and returns false when the target row cannot be reached.
        if (this.canAccessRow(rowsBack)) {
            return true;
        }
        JOptionPane.showMessageDialog(this.panel, "Scrolling back is not possible.\n(Input stream is not seekable.)", "Operation not allowed", JOptionPane.WARNING_MESSAGE);
        return false;
    }
    
    private boolean confirmJumpToEnd() {
        // Jumping to the end needs a rewindable source.
        if (this.storage.isRewindable()) {
            return true;
        }
        JOptionPane.showMessageDialog(this.panel, "Jumping to end is not allowed.\n(Input stream is not seekable.)", "Operation not allowed", JOptionPane.WARNING_MESSAGE);
        return false;
    }
    
    private void parseLayout(final int layoutIndex, final String[] layouts, final String[] typeChars, final int[][] constraintValues, final int[][] typeCounts) throws IllegalArgumentException {
        // 1-based type numbers of the component type characters M, L, B, C, T, I
        final int[] typeNumbers = new int[256];
        typeNumbers['M'] = 1;
        typeNumbers['L'] = 2;
        typeNumbers['B'] = 3;
        typeNumbers['C'] = 4;
        typeNumbers['T'] = 5;
        typeNumbers['I'] = 6;
        final StringBuffer sb = new StringBuffer();
        final List list = new ArrayList();
        final MStringTokenizer tokenizer = new MStringTokenizer(layouts[layoutIndex]);
        final String prefix = "Bad applet parameter \"".concat((layoutIndex == 0) ? "layoutH" : "layout").concat("\": \"");
        try {
            list.add(Integer.valueOf(tokenizer.trimNextToken("")));
            list.add(Integer.valueOf(tokenizer.trimNextToken("")));
            int componentCount = 0;
            while (tokenizer.hasMoreTokens()) {
                final String token = tokenizer.trimNextToken("");
                final char type = token.charAt(0);
                // A token starting with any character other than the six type letters is rejected.
                final int typeNumber = typeNumbers[type];
                if (typeNumber == 0) {
                    throw new IllegalArgumentException(prefix.concat(token).concat("\": not one of the known component types 0, M, L, B, C, or T."));
                }
                // Type numbers are 1-based so that 0 can mean unknown; the count array is 0-based.
                ++typeCounts[layoutIndex][typeNumber - 1];
                if (this.panel.getDebug() != 0) {
                    System.err.print("constraints for component type ");
                    System.err.println(token);
                }
                sb.append(type);
                list.add(Integer.valueOf(tokenizer.trimNextToken("")));
                list.add(Integer.valueOf(tokenizer.trimNextToken("")));
                // Optional values: an empty token takes the default, and a token starting with a
                // type letter belongs to the next component, so it is pushed back and the default
                // kept.
                final String heightToken = nextTokenOr(tokenizer, "1");
                Integer gridHeight = new Integer(1);
                if (heightToken != null && typeNumbers[heightToken.charAt(0)] == 0) {
                    gridHeight = Integer.valueOf(heightToken);
                }
                else {
                    tokenizer.back();
                }
                list.add(gridHeight);
                final String widthToken = nextTokenOr(tokenizer, "1");
                Integer gridWidth = new Integer(1);
                if (widthToken != null && typeNumbers[widthToken.charAt(0)] == 0) {
                    gridWidth = Integer.valueOf(widthToken);
                }
                else {
                    tokenizer.back();
                }
                list.add(gridWidth);
                final String anchorToken = nextTokenOr(tokenizer, "c");
                // Anchors are compass letters; 'c', or an omitted value, centres.
                int anchor = GridBagConstraints.CENTER;
                if (anchorToken != null && typeNumbers[anchorToken.charAt(0)] == 0) {
                    if (anchorToken.equals("n")) {
                        anchor = GridBagConstraints.NORTH;
                    }
                    else if (anchorToken.equals("ne")) {
                        anchor = GridBagConstraints.NORTHEAST;
                    }
                    else if (anchorToken.equals("e")) {
                        anchor = GridBagConstraints.EAST;
                    }
                    else if (anchorToken.equals("se")) {
                        anchor = GridBagConstraints.SOUTHEAST;
                    }
                    else if (anchorToken.equals("s")) {
                        anchor = GridBagConstraints.SOUTH;
                    }
                    else if (anchorToken.equals("sw")) {
                        anchor = GridBagConstraints.SOUTHWEST;
                    }
                    else if (anchorToken.equals("w")) {
                        anchor = GridBagConstraints.WEST;
                    }
                    else if (anchorToken.equals("nw")) {
                        anchor = GridBagConstraints.NORTHWEST;
                    }
                    else if (!anchorToken.equals("c")) {
                        throw new IllegalArgumentException(prefix.concat(anchorToken).concat("\": not one of the known anchor types c, n, ne, e, se, s, sw, w, nw."));
                    }
                }
                else {
                    tokenizer.back();
                }
                list.add(new Integer(anchor));
                final String fillToken = nextTokenOr(tokenizer, "n");
                // Fill letters: n none, h horizontal, v vertical, b both.
                int fill = GridBagConstraints.NONE;
                if (fillToken != null && typeNumbers[fillToken.charAt(0)] == 0) {
                    if (fillToken.equals("h")) {
                        fill = GridBagConstraints.HORIZONTAL;
                    }
                    else if (fillToken.equals("v")) {
                        fill = GridBagConstraints.VERTICAL;
                    }
                    else if (fillToken.equals("b")) {
                        fill = GridBagConstraints.BOTH;
                    }
                    else if (!fillToken.equals("n")) {
                        throw new IllegalArgumentException(prefix.concat(fillToken).concat("\": not one of the known fill types n, h, v, b."));
                    }
                }
                else {
                    tokenizer.back();
                }
                list.add(new Integer(fill));
                // Two integer weights follow, weighty before weightx.
                for (int k = 0; k < 2; ++k) {
                    Integer weight = new Integer(0);
                    final String weightToken = nextTokenOr(tokenizer, "0");
                    if (weightToken != null && typeNumbers[weightToken.charAt(0)] == 0) {
                        weight = Integer.valueOf(weightToken);
                    }
                    else {
                        tokenizer.back();
                    }
                    list.add(weight);
                }
                ++componentCount;
            }
        }
        catch (NumberFormatException ex) {
            // Number errors are reported with the parameter name and the text that failed.
            throw new IllegalArgumentException(prefix.concat(ex.getMessage()).concat("\": not an integer."));
        }
        constraintValues[layoutIndex] = new int[list.size()];
        for (int j = 0; j < list.size(); ++j) {
            constraintValues[layoutIndex][j] = (Integer)list.get(j);
        }
        typeChars[layoutIndex] = sb.toString();
    }
    
    private void parseDefaults(final String parameter, final String typeChars, int canvasIndex, int labelIndex, int buttonBIndex, int buttonCIndex, int textIndex, int imageIndex) throws IllegalArgumentException {
        final MStringTokenizer tokenizer = new MStringTokenizer(parameter);
        // Group numbers written as 'Cg<n>' count from the groups existing before this parameter.
        final int groupBase = this.checkboxGroupLists.size();
        final String prefix = "Bad applet parameter \"".concat(parameter).concat("\": \"");
        try {
            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                final char type = typeChars.charAt(i);
                final String token = tokenizer.trimNextToken("");
                // A component whose letter differs from the layout's letter at that position fails
                // here.
                if (type != token.charAt(0)) {
                    throw new IllegalArgumentException(prefix.concat(token).concat("\": bad component type; ").concat(String.valueOf(type)).concat(" is required here."));
                }
                if (this.panel.getDebug() != 0) {
                    System.err.print("default parameters for component type ");
                    System.err.println(token);
                }
                if (type == 'M') {
                    final int width = tokenizer.nextIntDefault(1);
                    final int height = tokenizer.nextIntDefault(1);
                    this.cellSizes[canvasIndex++] = new Dimension(width, height);
                }
                else if (type == 'I') {
                    ++imageIndex;
                }
                else {
                    // font size optionally followed by 'b' (bold) and/or 'i' (italic)
                    final String fontToken = tokenizer.trimNextToken("");
                    final int boldIndex = fontToken.indexOf('b');
                    final int italicIndex = fontToken.indexOf('i');
                    int sizeEnd = -1;
                    int style = 0;
                    if (boldIndex != -1) {
                        style = Font.BOLD;
                        sizeEnd = boldIndex;
                    }
                    if (italicIndex != -1) {
                        style |= Font.ITALIC;
                        // The size ends at whichever style letter comes first: "12b" is bold 12
                        // and "10ib" is bold italic 10.
                        if (sizeEnd == -1 || italicIndex < boldIndex) {
                            sizeEnd = italicIndex;
                        }
                    }
                    if (sizeEnd == -1) {
                        sizeEnd = fontToken.length();
                    }
                    final int fontSize = Integer.parseInt(fontToken.substring(0, sizeEnd));
                    Font font;
                    // Text fields get a monospaced font, other kinds the painter's font.
                    if (type == 'T') {
                        font = new Font("Monospaced", style, fontSize);
                    }
                    else {
                        font = MolPainter.makeFont(style, fontSize, this.panel.painterCommon);
                    }
                    // An equal font already stored in any per-type array, up to that array's
                    // current index, is reused, so equal fonts share one instance.
                    final Font shared = sharedFont(sharedFont(sharedFont(sharedFont(font, this.labelFonts, labelIndex), this.buttonBFonts, buttonBIndex), this.buttonCFonts, buttonCIndex), this.textFonts, textIndex);
                    if (type == 'L') {
                        this.labelFonts[labelIndex++] = shared;
                    }
                    else if (type == 'B') {
                        this.buttonBFonts[buttonBIndex] = shared;
                        this.buttonBDescriptions[buttonBIndex] = tokenizer.trimNextToken("");
                        this.buttonBTargets[buttonBIndex++] = tokenizer.trimNextToken("");
                    }
                    else if (type == 'C') {
                        this.buttonCFonts[buttonCIndex] = shared;
                        this.buttonCDescriptions[buttonCIndex] = tokenizer.trimNextToken("");
                        final int length = token.length();
                        int group = -1;
                        // 'Cg' without a number starts a new group; 'Cg2' joins relative group 2,
                        // or creates it when it is exactly the next number; larger numbers are
                        // rejected. Groups list checkbox type indices.
                        if (length > 1 && token.charAt(1) == 'g') {
                            final int groupCount = this.checkboxGroupLists.size();
                            group = ((length > 2) ? (groupBase + Integer.parseInt(token.substring(2))) : groupCount);
                            if (group > groupCount) {
                                throw new IllegalArgumentException(prefix.concat(String.valueOf(group)).concat("\": checkbox group number bigger than the total number of checkboxes so far, ").concat(String.valueOf(groupCount)));
                            }
                            List list;
                            if (group == groupCount) {
                                this.checkboxGroupLists.add(list = new ArrayList());
                            }
                            else {
                                list = (List)this.checkboxGroupLists.get(group);
                            }
                            list.add(new Integer(buttonCIndex));
                        }
                        this.checkboxGroups[buttonCIndex++] = group;
                    }
                    else if (type == 'T') {
                        this.textFonts[textIndex] = shared;
                        // A non-numeric columns token means the default of 10 columns and is
                        // pushed back to be read as the mode.
                        final String columnsToken = tokenizer.trimNextToken("");
                        try {
                            this.textColumns[textIndex] = (short)Integer.parseInt(columnsToken);
                        }
                        catch (Exception ex) {
                            this.textColumns[textIndex] = 10;
                            tokenizer.back();
                        }
                        final String modeToken = tokenizer.trimNextToken("");
                        // 'rw' sets the editable bit 0x4000, 'r' keeps the field read-only,
                        // anything else is pushed back as the next component.
                        if (modeToken.equals("rw")) {
                            this.textColumns[textIndex] |= 0x4000;
                        }
                        else if (!modeToken.equals("r")) {
                            tokenizer.back();
                        }
                        ++textIndex;
                    }
                }
                ++i;
            }
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException(prefix.concat(ex.getMessage()).concat("\": not an integer."));
        }
    }
    
    private void buildCells(final String[] typeChars, final int[][] constraintValues) {
        // Creates the components of every visible cell, header cells first, on a fresh
        // GridBagLayout. Each cell fills a block of grid units offset by baseX and baseY, with
        // one-unit border columns and rows between cells: with cells 2 high and 3 wide, the second
        // cell in a row starts at gridx 4. Component lists grow in this order, the visible index
        // order visibleCellIndex assumes.
        int cell = 0;
        int canvasIndex = 0;
        int labelIndex = 0;
        int buttonBIndex = 0;
        int buttonCIndex = 0;
        int textIndex = 0;
        int imageIndex = 0;
        final GridBagLayout layout = new GridBagLayout();
        this.panel.setLayout(layout);
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        int row = 0;
        int col = 0;
        int baseY = 0;
        int baseX = 0;
        int maxGridX = 0;
        int maxGridY = 0;
        while (cell < this.visibleRows * this.visibleCols) {
            // Values 0 and 1 are the cell height and width; component values start at 2.
            int valueIndex = 2;
            if (this.panel.getDebug() != 0) {
                System.err.print("row=");
                System.err.print(row);
                System.err.print(" col=");
                System.err.println(col);
            }
            // The first headerVisibleCols visible cells use the header layout.
            final int kind = (cell < this.headerVisibleCols) ? 0 : 1;
            final int[] values = constraintValues[kind];
            final String types = typeChars[kind];
            for (int j = 0; j < types.length(); ++j) {
                Component component = null;
                gridBagConstraints.gridy = baseY + values[valueIndex++];
                gridBagConstraints.gridx = baseX + values[valueIndex++];
                gridBagConstraints.gridheight = values[valueIndex++];
                gridBagConstraints.gridwidth = values[valueIndex++];
                gridBagConstraints.anchor = values[valueIndex++];
                gridBagConstraints.fill = values[valueIndex++];
                gridBagConstraints.weighty = values[valueIndex++];
                gridBagConstraints.weightx = values[valueIndex++];
                switch (types.charAt(j)) {
                    case 'B': {
                        // typeIndex picks the per-type settings: header instances cycle through
                        // header types, data instances through the data types after them.
                        int typeIndex;
                        if (buttonBIndex < this.headerVisibleCols * this.buttonBCounts[0]) {
                            typeIndex = ((this.buttonBCounts[0] > 0) ? (buttonBIndex % this.buttonBCounts[0]) : -1);
                        }
                        else {
                            typeIndex = this.buttonBCounts[0] + (buttonBIndex - this.headerVisibleCols * this.buttonBCounts[0]) % this.buttonBCounts[1];
                        }
                        final MolButton button = new MolButton("");
                        this.buttonsB.add(button);
                        component = button;
                        button.setDescriptions(this.buttonBDescriptions[typeIndex], null);
                        button.setFont(this.buttonBFonts[typeIndex]);
                        button.setStyle(2);
                        button.addMouseListener(this.panel);
                        ++buttonBIndex;
                        break;
                    }
                    case 'C': {
                        int typeIndex;
                        if (buttonCIndex < this.headerVisibleCols * this.buttonCCounts[0]) {
                            typeIndex = ((this.buttonCCounts[0] > 0) ? (buttonCIndex % this.buttonCCounts[0]) : -1);
                        }
                        else {
                            typeIndex = this.buttonCCounts[0] + (buttonCIndex - this.headerVisibleCols * this.buttonCCounts[0]) % this.buttonCCounts[1];
                        }
                        final MolButton button = new MolButton("", 1);
                        this.buttonsC.add(button);
                        button.setDescriptions(this.buttonCDescriptions[typeIndex], this.buttonCDescriptions[typeIndex]);
                        button.setFont(this.buttonCFonts[typeIndex]);
                        button.setStyle(2);
                        button.addMouseListener(this.panel);
                        component = button;
                        ++buttonCIndex;
                        break;
                    }
                    case 'I': {
                        int typeIndex;
                        if (imageIndex < this.headerVisibleCols * this.imageCounts[0]) {
                            typeIndex = ((this.imageCounts[0] > 0) ? (imageIndex % this.imageCounts[0]) : -1);
                        }
                        else {
                            typeIndex = this.imageCounts[0] + (imageIndex - this.headerVisibleCols * this.imageCounts[0]) % this.imageCounts[1];
                        }
                        final MolButton button = new MolButton("");
                        button.addMouseListener(this.panel);
                        this.imageButtons.add(button);
                        component = button;
                        ++imageIndex;
                        break;
                    }
                    case 'L': {
                        int typeIndex;
                        if (labelIndex < this.headerVisibleCols * this.labelCounts[0]) {
                            typeIndex = ((this.labelCounts[0] > 0) ? (labelIndex % this.labelCounts[0]) : -1);
                        }
                        else {
                            typeIndex = this.labelCounts[0] + (labelIndex - this.headerVisibleCols * this.labelCounts[0]) % this.labelCounts[1];
                        }
                        // The label's text alignment follows its anchor.
                        final JLabel label = new ViewLabel("", alignmentFor(gridBagConstraints.anchor));
                        label.setFont(this.labelFonts[typeIndex]);
                        this.labels.add(label);
                        component = label;
                        ++labelIndex;
                        break;
                    }
                    case 'M': {
                        int typeIndex;
                        if (canvasIndex < this.headerVisibleCols * this.canvasCounts[0]) {
                            typeIndex = ((this.canvasCounts[0] > 0) ? (canvasIndex % this.canvasCounts[0]) : -1);
                        }
                        else {
                            typeIndex = this.canvasCounts[0] + (canvasIndex - this.headerVisibleCols * this.canvasCounts[0]) % this.canvasCounts[1];
                        }
                        final ViewCanvas canvas = new ViewCanvas(this.panel);
                        canvas.setReqSize(this.cellSizes[typeIndex]);
                        this.canvases.add(canvas);
                        // A copy is kept because the same constraints object is reused for every
                        // component.
                        this.canvasConstraints.put(canvas, (GridBagConstraints)gridBagConstraints.clone());
                        component = canvas;
                        ++canvasIndex;
                        break;
                    }
                    case 'T': {
                        int typeIndex;
                        if (textIndex < this.headerVisibleCols * this.textCounts[0]) {
                            typeIndex = ((this.textCounts[0] > 0) ? (textIndex % this.textCounts[0]) : -1);
                        }
                        else {
                            typeIndex = this.textCounts[0] + (textIndex - this.headerVisibleCols * this.textCounts[0]) % this.textCounts[1];
                        }
                        // Columns above 0 give a wrapping text area, 0 an HTML editor pane;
                        // neither asks for more width than the first canvas type's width.
                        final int columns = this.textColumns[typeIndex] & 0x3FFF;
                        if (columns > 0) {
                            final JTextArea area = new JTextArea("") {
                                public Dimension getMinimumSize() {
                                    final Dimension minimumSize = super.getMinimumSize();
                                    minimumSize.width = GridBagView.this.limitToPreferredWidth(minimumSize.width);
                                    return minimumSize;
                                }
                                
                                public Dimension getPreferredSize() {
                                    final Dimension preferredSize = super.getPreferredSize();
                                    preferredSize.width = GridBagView.this.limitToPreferredWidth(preferredSize.width);
                                    return preferredSize;
                                }
                            };
                            area.setColumns(columns);
                            area.setFont(this.textFonts[typeIndex]);
                            area.setEditable((this.textColumns[typeIndex] & 0x4000) != 0x0);
                            area.setLineWrap(true);
                            area.setWrapStyleWord(true);
                            this.textComponents.add(area);
                            component = area;
                        }
                        else {
                            final MEditorPane pane = new MEditorPane() {
                                public Dimension getMinimumSize() {
                                    final Dimension preferredSize = super.getPreferredSize();
                                    preferredSize.width = GridBagView.this.limitToPreferredWidth(preferredSize.width);
                                    return preferredSize;
                                }
                                
                                public Dimension getPreferredSize() {
                                    final Dimension preferredSize = super.getPreferredSize();
                                    preferredSize.width = GridBagView.this.limitToPreferredWidth(preferredSize.width);
                                    return preferredSize;
                                }
                            };
                            pane.setFont(this.textFonts[typeIndex]);
                            pane.setEditable((this.textColumns[typeIndex] & 0x4000) != 0x0);
                            this.textComponents.add(pane);
                            component = pane;
                            pane.setContentType("text/html");
                        }
                        ++textIndex;
                        break;
                    }
                    default:
                        break;
                }
                if (component == null) {
                    component = new ViewLabel();
                }
                this.addComponent(component, gridBagConstraints);
            }
            this.panel.setDebug(this.panel.getDebug());
            // Border strips take no extra space when the panel grows.
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.weighty = 0.0;
            // A horizontal strip sits in the row after the cell's height and spans the cell's
            // width.
            final boolean hasRowBorder = row < this.visibleRows - 1;
            if (hasRowBorder) {
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.gridx = baseX;
                gridBagConstraints.gridy = baseY + values[0];
                gridBagConstraints.gridwidth = values[1];
                gridBagConstraints.gridheight = 1;
                this.addComponent(this.borderRows[row][col], gridBagConstraints);
            }
            // A vertical strip right of the cell takes one grid column, so baseX moves one extra
            // unit.
            if (col < this.visibleCols - 1) {
                gridBagConstraints.fill = GridBagConstraints.VERTICAL;
                gridBagConstraints.gridx = baseX + values[1];
                gridBagConstraints.gridy = baseY;
                gridBagConstraints.gridwidth = 1;
                gridBagConstraints.gridheight = values[0];
                this.addComponent(this.borderCols[row][col], gridBagConstraints);
                ++baseX;
            }
            // maxGridX and maxGridY track the furthest edge of the constraints last used for each
            // cell; the scroll bars are placed there.
            if (gridBagConstraints.gridx + gridBagConstraints.gridwidth > maxGridX) {
                maxGridX = gridBagConstraints.gridx + gridBagConstraints.gridwidth;
            }
            if (gridBagConstraints.gridy + gridBagConstraints.gridheight > maxGridY) {
                maxGridY = gridBagConstraints.gridy + gridBagConstraints.gridheight;
            }
            baseX += values[1];
            // At the end of a row, the next row starts below the cell height plus the strip row,
            // if any.
            if (++col >= this.visibleCols) {
                col = 0;
                baseY += values[0];
                if (hasRowBorder) {
                    ++baseY;
                }
                baseX = 0;
                ++row;
            }
            ++cell;
        }
        final int totalRows = this.getTotalRows();
        final int columnCount = this.getColumnCount();
        final MDocSource docSource = this.storage.getDocSource();
        final int endRecordIndex = this.fetcher.getEndRecordIndex();
        // With every row visible and either no document source, a set end record or a source at
        // its end, no vertical bar is made; a bar left from an earlier init is reset to the top
        // instead. Otherwise a vertical bar is added at column maxGridX.
        if (this.visibleRows == totalRows && (docSource == null || endRecordIndex != Integer.MAX_VALUE || docSource.isEndReached())) {
            if (this.verticalBar != null) {
                // The visible amount counts data rows only.
                final int visibleAmount = this.visibleRows - this.headerVisibleCols / this.visibleCols;
                final int maximum = this.computeVerticalMax();
                updateScrollBar(this.verticalBar, FLAG_VALUE | FLAG_MAXIMUM | FLAG_VISIBLE_AMOUNT, 0, maximum, visibleAmount);
                this.verticalValue = 0;
                this.verticalBase = 0;
                // Row 0 is fetched at once, since no scroll event will ask for it.
                this.enqueueRows(0);
            }
        }
        else {
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.gridx = maxGridX;
            // constraintValues[0][0] is the header cell height, 0 without a header, so the bar
            // starts below the header row.
            gridBagConstraints.gridy = constraintValues[0][0];
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = maxGridY - constraintValues[0][0];
            gridBagConstraints.fill = GridBagConstraints.VERTICAL;
            final int visibleAmount = this.visibleRows - this.headerVisibleCols / this.visibleCols;
            final int maximum = this.computeVerticalMax();
            this.verticalBar = new JScrollBar(JScrollBar.VERTICAL, 0, visibleAmount, 0, maximum);
            this.addComponent(this.verticalBar, gridBagConstraints);
            this.verticalBar.addAdjustmentListener(this);
        }
        // A horizontal bar under the grid appears when some columns are hidden; its values are
        // column positions.
        if (this.visibleCols != columnCount) {
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 0.0;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = maxGridY;
            gridBagConstraints.gridwidth = maxGridX;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            this.horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, this.visibleCols, 0, columnCount);
            this.addComponent(this.horizontalBar, gridBagConstraints);
            this.horizontalBar.addAdjustmentListener(this);
        }
        else if (!Environment.APPLET && this.verticalBar != null && Environment.MACOS) {
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.weighty = 0.0;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = maxGridY;
            gridBagConstraints.gridwidth = maxGridX;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.NONE;
            final JPanel filler = new JPanel();
            filler.setOpaque(true);
            filler.setMinimumSize(new Dimension(0, 16));
            filler.setPreferredSize(new Dimension(0, 16));
            this.addComponent(filler, gridBagConstraints);
        }
        if (!Environment.APPLET && this.verticalBar == null && this.horizontalBar != null && Environment.MACOS) {
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.weighty = 0.0;
            gridBagConstraints.gridx = maxGridX + 1;
            gridBagConstraints.gridy = constraintValues[0][0];
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = maxGridY - constraintValues[0][0];
            gridBagConstraints.fill = GridBagConstraints.NONE;
            final JPanel filler = new JPanel();
            filler.setOpaque(true);
            filler.setMinimumSize(new Dimension(16, 0));
            filler.setPreferredSize(new Dimension(16, 0));
            this.addComponent(filler, gridBagConstraints);
        }
    }
    
    private int limitToPreferredWidth(final int width) {
        // Caps a text component's width at the first canvas type's width; with no sizes the width
        // is kept.
        if (this.cellSizes.length > 0 && this.cellSizes[0] != null) {
            final int maxWidth = this.cellSizes[0].width;
            if (width > maxWidth) {
                return maxWidth;
            }
        }
        return width;
    }
    
    /**
     * Anchors CENTER, NORTH and SOUTH centre the label text; NORTHEAST, EAST and SOUTHEAST
     * right-align it; the rest left-align it.
     */
    private static int alignmentFor(final int anchor) {
        if (anchor == GridBagConstraints.CENTER || anchor == GridBagConstraints.NORTH || anchor == GridBagConstraints.SOUTH) {
            return JLabel.CENTER;
        }
        if (anchor == GridBagConstraints.EAST || anchor == GridBagConstraints.NORTHEAST || anchor == GridBagConstraints.SOUTHEAST) {
            return JLabel.RIGHT;
        }
        return JLabel.LEFT;
    }
    
    private void applyCellParameters(final int cellCount, final String[] typeChars) {
        // Fills the values of every cell, visible or not, in cell order, so each counter equals
        // the absolute index. A 'cell<i>' parameter holds all its components' values in one token
        // stream; without it each component reads 'cell<i>_<j>', j being its position in the cell
        // layout.
        int canvasIndex = 0;
        int labelIndex = 0;
        int buttonBIndex = 0;
        int buttonCIndex = 0;
        int textIndex = 0;
        int imageIndex = 0;
        int actionIndex = 0;
        for (int i = 0; i < cellCount; ++i) {
            final String cellKey = "cell".concat(String.valueOf(i));
            final String parameter = this.panel.getParameter(cellKey);
            MStringTokenizer tokenizer = this.panel.createMStringTokenizer(parameter);
            final String types = typeChars[(i < this.headerCellCount) ? 0 : 1];
            for (int j = 0; j < types.length(); ++j) {
                final String componentKey = cellKey + "_" + j;
                String value = parameter;
                switch (types.charAt(j)) {
                    case 'B': {
                        // A button takes caption, key and action; with a parameter an empty action
                        // gives state 1 (shown, disabled) and a non-empty one state 2, without one
                        // state 0.
                        if (value == null && (value = this.panel.getParameter(componentKey)) != null) {
                            tokenizer = this.panel.createMStringTokenizer(value);
                        }
                        if (value != null) {
                            this.buttonBTexts[buttonBIndex] = nextTokenOrEmpty(tokenizer);
                            String buttonKey;
                            if ((buttonKey = nextTokenOrEmpty(tokenizer)) == null) {
                                buttonKey = "%";
                            }
                            this.buttonBKeys[buttonBIndex] = buttonKey;
                            final String action = tokenizer.trimNextToken("");
                            this.buttonBActions[buttonBIndex] = action;
                            this.buttonBStates[buttonBIndex] = (byte)((action.length() != 0) ? 2 : 1);
                        }
                        else {
                            this.buttonBTexts[buttonBIndex] = "";
                            this.buttonBKeys[buttonBIndex] = "";
                            this.buttonBActions[buttonBIndex] = "";
                            this.buttonBStates[buttonBIndex] = 0;
                        }
                        ++buttonBIndex;
                        break;
                    }
                    case 'C': {
                        if (value == null && (value = this.panel.getParameter(componentKey)) != null) {
                            tokenizer = this.panel.createMStringTokenizer(value);
                        }
                        if (value != null) {
                            // A checkbox takes deselected and selected captions, '1' for initially
                            // selected, then the deselect and select actions, stored in adjacent
                            // slots.
                            this.buttonCTexts[buttonCIndex] = new String[2];
                            this.buttonCTexts[buttonCIndex][0] = nextTokenOrEmpty(tokenizer);
                            this.buttonCTexts[buttonCIndex][1] = nextTokenOrEmpty(tokenizer);
                            this.buttonCSelected[buttonCIndex] = tokenizer.trimNextToken("").equals("1");
                            final String offAction = tokenizer.trimNextToken("");
                            final String onAction = tokenizer.trimNextToken("");
                            this.buttonCActions[actionIndex] = offAction;
                            this.buttonCActions[actionIndex | 0x1] = onAction;
                            this.buttonCStates[buttonCIndex] = (byte)((offAction.length() == 0 && onAction.length() == 0) ? 1 : 2);
                        }
                        else {
                            this.buttonCTexts[buttonCIndex] = new String[2];
                            this.buttonCTexts[buttonCIndex][0] = "";
                            this.buttonCTexts[buttonCIndex][1] = "";
                            this.buttonCSelected[buttonCIndex] = false;
                            this.buttonCActions[actionIndex] = "";
                            this.buttonCActions[actionIndex | 0x1] = "";
                            this.buttonCStates[buttonCIndex] = 0;
                        }
                        ++buttonCIndex;
                        actionIndex += 2;
                        break;
                    }
                    case 'I': {
                        if (value == null && (value = this.panel.getParameter(componentKey)) != null) {
                            tokenizer = this.panel.createMStringTokenizer(value);
                        }
                        if (value != null) {
                            // An image takes icon URL, an optional link (empty means none) and a
                            // title.
                            this.imageUrls[imageIndex] = new String[2];
                            this.imageUrls[imageIndex][0] = tokenizer.nextToken();
                            String link;
                            if ((link = tokenizer.nextToken()) != null && link.length() == 0) {
                                link = null;
                            }
                            this.imageUrls[imageIndex][1] = link;
                            this.imageTitles[imageIndex] = nextTokenOrEmpty(tokenizer);
                        }
                        ++imageIndex;
                        break;
                    }
                    case 'L': {
                        String label;
                        // Without a cell parameter, labels, molecules and texts use their whole
                        // component parameter as the value, untokenized.
                        if (value != null) {
                            label = nextTokenOrEmpty(tokenizer);
                        }
                        else if ((label = this.getParameterValue(componentKey)) == null) {
                            label = "";
                        }
                        this.setStoredLabel(labelIndex, label);
                        ++labelIndex;
                        break;
                    }
                    case 'M': {
                        String molText;
                        if (value != null) {
                            // The molecule token may contain separators; readMolText decides how
                            // many belong to it.
                            molText = this.readMolText(tokenizer, value);
                        }
                        else {
                            molText = this.getParameterValue(componentKey);
                        }
                        this.panel.setMolString(canvasIndex, molText);
                        ++canvasIndex;
                        break;
                    }
                    case 'T': {
                        String text;
                        if (value != null) {
                            text = nextTokenOrEmpty(tokenizer);
                        }
                        else {
                            text = this.getParameterValue(componentKey);
                        }
                        // A missing text parameter leaves the field empty and disabled.
                        if (text != null) {
                            this.setStoredText(textIndex, text);
                            this.setStoredTextEnabled(textIndex, true);
                        }
                        else {
                            this.setStoredText(textIndex, "");
                            this.setStoredTextEnabled(textIndex, false);
                        }
                        ++textIndex;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    private String readMolText(final MStringTokenizer tokenizer, final String parameter) {
        // Only without an escape character: the rest of the text is searched for '}' followed by
        // the separator, from its second character on. Each prefix ending at such a '}' is tested
        // as a file with a '{format}' option naming a known format; the first that passes sets
        // separatorCount to the separators inside it, and that count goes to nextToken. Without a
        // match it stays 0.
        if (tokenizer.getEscapeChar() == '\0') {
            // a molecule with format options "...{format}" may contain separator characters
            final String rest = parameter.substring(tokenizer.getPosition());
            final String separator = String.valueOf(tokenizer.getSeparatorChar());
            int index = 0;
            int separatorCount = 0;
            while ((index = rest.indexOf("}" + separator, index + 1)) >= 0) {
                final String candidate = rest.substring(0, index + 1);
                boolean knownFormat = false;
                final String[] splitFileAndOptions = MFileFormatUtil.splitFileAndOptions(candidate);
                if (splitFileAndOptions[1] != null) {
                    final String[] splitFormatAndOptions = MFileFormatUtil.splitFormatAndOptions(splitFileAndOptions[1]);
                    if (splitFormatAndOptions[0] != null) {
                        knownFormat = (MFileFormatUtil.findFormats(splitFormatAndOptions[0], 0L, 0L).length != 0);
                    }
                }
                if (!knownFormat) {
                    continue;
                }
                for (int i = 0; i < candidate.length(); ++i) {
                    if (rest.charAt(i) == tokenizer.getSeparatorChar()) {
                        ++separatorCount;
                    }
                }
                break;
            }
            return tokenizer.nextToken(separatorCount);
        }
        return tokenizer.nextToken();
    }
    
    private String getParameterValue(final String key) {
        return this.panel.getParameter(key);
    }
    
    private static String nextTokenOrEmpty(final MStringTokenizer tokenizer) {
        // Turns a missing token into an empty string, so callers never get null.
        final String nextToken = tokenizer.nextToken();
        return (nextToken != null) ? nextToken : "";
    }
    
    private int absoluteCellIndex(final int index, final int[] counts) {
        // Inverse of visibleCellIndex. Visible header indices map to header cells from
        // firstVisibleCol; visible data indices run row by row over visibleCols cells. With 4
        // columns, 2 visible, a header, first visible row 1 and counts {1, 2}: visible 9 gives
        // offset 7, row 1 + 7 / 4 = 2, column 3 % 2 = 1, absolute 4 + ((2 − 1) × 4 + 1) × 2 + 1 =
        // 15.
        final int columnCount = this.getColumnCount();
        if (index < counts[0] * this.headerVisibleCols) {
            // For a visible header index the first term is always 0, leaving (firstVisibleCol +
            // index / counts[0]) × counts[0] + index % counts[0].
            return (index / (counts[0] * this.visibleCols) * columnCount + (this.firstVisibleCol + index / counts[0] % this.visibleCols)) * counts[0] + index % counts[0];
        }
        final int offset = index - counts[0] * this.headerVisibleCols;
        final int row = this.firstVisibleRow + offset / (counts[1] * this.visibleCols);
        final int col = this.firstVisibleCol + offset / counts[1] % this.visibleCols;
        return counts[0] * this.headerCellCount + ((row - this.headerVisibleCols / this.visibleCols) * columnCount + col) * counts[1] + offset % counts[1];
    }
    
    private int visibleCellIndex(final int index, final int[] counts) {
        // Maps an absolute index to its visible position, or -1 when out of view. Data components
        // are placed by their cell's grid row, header row counted, and column: with 4 columns, a
        // header, 3 visible rows of 2 columns from row 1 and counts {1, 2}, index 15 is cell 5 in
        // row (5 + 4) / 4 = 2, column 1, visible 2 + ((2 − 1) × 2 + 1) × 2 + 1 = 9. A zero
        // per-cell count throws ArithmeticException.
        final int headerPerCell = (counts != null) ? counts[0] : 1;
        final int perCell = (counts != null) ? counts[1] : 1;
        if (index < this.headerCellCount * headerPerCell) {
            final int offset = index - this.firstVisibleCol * headerPerCell;
            return (offset >= 0 && offset < this.headerVisibleCols * headerPerCell) ? offset : -1;
        }
        final int offset = index - this.headerCellCount * headerPerCell;
        final int columnCount = this.getColumnCount();
        final int row = (offset / perCell + this.headerCellCount) / columnCount;
        final int col = offset / perCell % columnCount;
        // endRow takes the header row out of the visible rows, since it does not scroll.
        final int endRow = this.firstVisibleRow + this.visibleRows - this.headerVisibleCols / this.visibleCols;
        if (row >= this.firstVisibleRow && col >= this.firstVisibleCol) {
            if (row < endRow && col < this.firstVisibleCol + this.visibleCols) {
                return this.headerVisibleCols * headerPerCell + ((row - this.firstVisibleRow) * this.visibleCols + col - this.firstVisibleCol) * perCell + offset % perCell;
            }
            return -1;
        }
        return -1;
    }
    
    private void saveCheckboxes(final int cell) {
        // Copies the live state of a cell's visible checkboxes into buttonCSelected so it survives
        // rebinding; it has to run before firstVisibleRow changes, because the visible index is
        // derived from it.
        final int headerCells = (cell < this.headerCellCount) ? cell : this.headerCellCount;
        final int dataCells = (cell < this.headerCellCount) ? 0 : (cell - this.headerCellCount);
        final int first = this.buttonCCounts[0] * headerCells + this.buttonCCounts[1] * dataCells;
        final int kind = (cell < this.headerCellCount) ? 0 : 1;
        for (int i = 0; i < this.buttonCCounts[kind]; ++i) {
            final int visibleCellIndex = this.visibleCellIndex(first + i, this.buttonCCounts);
            final MolButton molButton = (MolButton)this.buttonsC.get(visibleCellIndex);
            if (first + i < this.buttonCSelected.length) {
                this.buttonCSelected[first + i] = molButton.isSelected();
            }
        }
    }
    
    public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
        // Handles bar value changes under the panel's molecule lock. Moving back past the base
        // onto an unfetchable row snaps the bar back and a repeated value is ignored; a real move
        // sends detached or removed canvases back to the grid, closes the sketcher, then fetches
        // rows from the new top.
        final Object source = adjustmentEvent.getSource();
        if (source != this.verticalBar && source != this.horizontalBar) {
            return;
        }
        final JScrollBar scrollBar = (JScrollBar)source;
        int value = adjustmentEvent.getValue();
        synchronized (this.panel.getMolPanelLock()) {
            switch (adjustmentEvent.getAdjustmentType()) {
                case AdjustmentEvent.UNIT_INCREMENT:
                case AdjustmentEvent.UNIT_DECREMENT:
                case AdjustmentEvent.BLOCK_DECREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.TRACK: {
                    // verticalBase and isRowFetchable count the header row, which bar values leave out.
                    final int headerRows = (scrollBar == this.verticalBar) ? this.headerCellCount / this.getColumnCount() : 0;
                    final int base = (scrollBar == this.verticalBar) ? this.verticalBase : this.horizontalBase;
                    if (value + headerRows < base && !this.isRowFetchable(value + headerRows)) {
                        scrollBar.setValue(base - headerRows);
                        return;
                    }
                    if (scrollBar == this.verticalBar) {
                        if (this.verticalValue == value) {
                            return;
                        }
                        this.verticalValue = value;
                    }
                    else {
                        if (this.horizontalValue == value) {
                            return;
                        }
                        this.horizontalValue = value;
                    }
                    // firstVisibleRow and enqueueRows count the header row too.
                    value += headerRows;
                    if ((scrollBar == this.verticalBar && value != this.firstVisibleRow) || (scrollBar == this.horizontalBar && value != this.firstVisibleCol)) {
                        for (int i = 0; i < this.panel.getMolCount(); ++i) {
                            final ViewCanvas canvas = this.getCanvas(i);
                            // A canvas in a window or no longer on the panel holds a record that
                            // is about to leave view.
                            if (canvas != null && (canvas.isInWin() || canvas.getParent() == null)) {
                                this.panel.setWinmode(0, i);
                            }
                        }
                        this.panel.destroySketcher();
                    }
                    this.enqueueRows(value);
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
        this.handlePropertyChange(propertyChangeEvent, this.panel);
    }
    
    private void setScrollPosition(final JScrollBar scrollBar, final int position) {
        // Records the new first row or column; the bar is moved only when it sits at its end and
        // its value differs.
        if (scrollBar == this.verticalBar) {
            this.firstVisibleRow = position;
        }
        else {
            this.firstVisibleCol = position;
        }
        if (scrollBar != null && position != scrollBar.getValue() && scrollBar.getValue() + scrollBar.getVisibleAmount() == scrollBar.getMaximum()) {
            scrollBar.setValue(position);
        }
    }
    
    private void fireButtonCAction(final MolButton molButton, final int index) {
        // A selected checkbox fires its select action (odd slot), an unselected one its deselect
        // action; only 'js:' actions run, and slots past the array are ignored.
        int actionIndex;
        if (molButton.isSelected()) {
            actionIndex = (index << 1 | 0x1);
        }
        else {
            actionIndex = index << 1;
        }
        if (actionIndex < this.buttonCActions.length) {
            final String action = this.buttonCActions[actionIndex];
            if (action.startsWith("js:")) {
                this.panel.js(action);
            }
        }
    }
    
    private int computeVerticalMax() {
        // The bar spans all data rows but never fewer than the visible data rows: 10 rows with a
        // header and 4 visible rows give max(9, 3) = 9.
        final int visibleDataRows = this.visibleRows - this.headerVisibleCols / this.visibleCols;
        final int totalRows = this.getTotalRows();
        final int columnCount = this.getColumnCount();
        return Math.max(totalRows - this.headerCellCount / columnCount, visibleDataRows);
    }
    
    public int getTopLeft() {
        // Counts the header row, so with a header the result is a cell index that includes it.
        return this.firstVisibleRow * this.getColumnCount();
    }
    
    public void setTopLeft(final int cell) {
        // Fetches the rows from the cell's row; on the event thread it also moves the bar without
        // firing the listener and rebinds the cells itself, since no adjustment event will do it.
        final int topRow = cell / this.getColumnCount();
        this.enqueueRows(topRow);
        final JScrollBar verticalBar = this.verticalBar;
        if (verticalBar != null && EventQueue.isDispatchThread()) {
            verticalBar.removeAdjustmentListener(this);
            // The bar's values leave out the header row.
            verticalBar.setValue(topRow - this.headerCellCount / this.getColumnCount());
            verticalBar.addAdjustmentListener(this);
            this.updateVisibleCells(topRow);
        }
    }
    
    public void setVerticalScrollBarMaximum(final int maximum) {
        // Applied on the event dispatch thread, directly when already there.
        if (this.verticalBar == null) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            this.applyVerticalMaximum(maximum);
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    GridBagView.this.applyVerticalMaximum(maximum);
                }
            });
        }
    }
    
    private void applyVerticalMaximum(final int newMaximum) {
        // When the new maximum is at or below the value and smaller than the old one, the value is
        // first scaled down without notifying listeners: value 80 of 100 becomes 40 for a new
        // maximum of 50.
        final int maximum = this.verticalBar.getMaximum();
        final int value = this.verticalBar.getValue();
        if (newMaximum <= value && newMaximum < maximum) {
            updateScrollBar(this.verticalBar, FLAG_VALUE, (int)(value / (double)maximum * newMaximum), 0, 0);
        }
        this.verticalBar.setMaximum(newMaximum);
    }
    
    private static void updateScrollBar(final JScrollBar scrollBar, final int flags, final int value, final int maximum, final int visibleAmount) {
        // Removes every adjustment listener while changing the bar, so the change triggers no
        // scroll handling, then restores them in the same order.
        final AdjustmentListener[] adjustmentListeners = scrollBar.getAdjustmentListeners();
        for (int i = 0; i < adjustmentListeners.length; ++i) {
            scrollBar.removeAdjustmentListener(adjustmentListeners[i]);
        }
        if ((flags & FLAG_VALUE) != 0) {
            scrollBar.setValue(value);
        }
        if ((flags & FLAG_MAXIMUM) != 0) {
            scrollBar.setMaximum(maximum);
        }
        if ((flags & FLAG_VISIBLE_AMOUNT) != 0) {
            scrollBar.setVisibleAmount(visibleAmount);
        }
        for (int j = 0; j < adjustmentListeners.length; ++j) {
            scrollBar.addAdjustmentListener(adjustmentListeners[j]);
        }
    }
    
    public void setScrollBarsValue(final int horizontalValue, final int verticalValue) {
        if (this.horizontalBar != null) {
            this.horizontalBar.setValue(horizontalValue);
        }
        if (this.verticalBar != null) {
            this.verticalBar.setValue(verticalValue);
        }
    }
    
    public int getScrollBarRowIncrement() {
        return 1;
    }
    
    public int[] getScrollBarsMax() {
        final int[] array = { -1, -1 };
        if (this.horizontalBar != null) {
            array[0] = this.horizontalBar.getMaximum();
        }
        if (this.verticalBar != null) {
            array[1] = this.verticalBar.getMaximum();
        }
        return array;
    }
    
    public void setScrollBarsMax(final int horizontalMaximum, final int verticalMaximum) {
        final JScrollBar horizontalBar = this.horizontalBar;
        final JScrollBar verticalBar = this.verticalBar;
        if (horizontalBar != null) {
            horizontalBar.setMaximum(horizontalMaximum);
        }
        if (verticalBar != null) {
            verticalBar.setMaximum(verticalMaximum);
        }
    }
    
    public int[] getScrollBarsMin() {
        final int[] array = { -1, -1 };
        if (this.horizontalBar != null) {
            array[0] = this.horizontalBar.getMinimum();
        }
        if (this.verticalBar != null) {
            array[1] = this.verticalBar.getMinimum();
        }
        return array;
    }
    
    public int[] getScrollBarsValue() {
        final int[] array = { -1, -1 };
        if (this.horizontalBar != null) {
            array[0] = this.horizontalBar.getValue();
        }
        if (this.verticalBar != null) {
            array[1] = this.verticalBar.getValue();
        }
        return array;
    }
    
    public boolean setSelectedCellIndex(final int selectedCellIndex) {
        // If the new selection is out of view, scrolls each bar to show it, then repaints the
        // selected canvas. When the distance from the reference cell (the current selection, or
        // the top-left visible cell) is a whole number of pages and the reference is visible, the
        // view moves by whole pages; otherwise the target goes to the far edge when ahead, the
        // near edge when behind. Returns whether the selection changed.
        final int current = this.panel.getSelectedCellIndex();
        if (selectedCellIndex >= 0 && this.visibleCellIndex(selectedCellIndex, this.canvasCounts) < 0) {
            final int totalRows = this.getTotalRows();
            final int columnCount = this.getColumnCount();
            int firstVisibleCol = this.firstVisibleCol;
            if (this.horizontalBar != null) {
                firstVisibleCol = this.horizontalBar.getValue();
            }
            int firstVisibleRow = this.firstVisibleRow;
            if (this.verticalBar != null) {
                firstVisibleRow = this.verticalBar.getValue() + this.headerCellCount / columnCount;
            }
            // Without a selection the reference is the first visible cell, formed as in
            // selectCell.
            final int reference = (current >= 0) ? current : (firstVisibleRow * columnCount - this.headerCellCount + this.canvasCounts[0] + firstVisibleCol);
            if (this.horizontalBar != null) {
                final int value = this.horizontalBar.getValue();
                final int referenceCol = reference % columnCount;
                final int targetCol = selectedCellIndex % columnCount;
                final int delta = targetCol - referenceCol;
                int newValue;
                // With 10 columns, 3 visible from column 0 and reference column 1: target 7 (delta
                // 6) moves to column 6; target 8 (delta 7) gives 8 − 3 + 1 = 6, within the limit
                // 10 − 3 = 7.
                if (delta / this.visibleCols * this.visibleCols == delta && referenceCol >= firstVisibleCol && referenceCol < firstVisibleCol + this.visibleCols) {
                    newValue = delta + firstVisibleCol;
                }
                else {
                    newValue = (targetCol > value) ? (targetCol - this.visibleCols + 1) : targetCol;
                }
                if (newValue < 0) {
                    newValue = 0;
                }
                else if (newValue > columnCount - this.visibleCols) {
                    newValue = columnCount - this.visibleCols;
                }
                if (value != newValue) {
                    this.horizontalBar.setValue(newValue);
                }
            }
            if (this.verticalBar != null) {
                final int value = this.verticalBar.getValue();
                final int referenceRow = reference / columnCount;
                final int targetRow = selectedCellIndex / columnCount;
                final int delta = targetRow - referenceRow;
                final int pageRows = this.visibleRows - this.headerCellCount / columnCount;
                int newRow;
                if (delta / pageRows * pageRows == delta && referenceRow >= firstVisibleRow && referenceRow < firstVisibleRow + pageRows) {
                    newRow = delta + firstVisibleRow;
                }
                else {
                    // Row positions include the header row; the bar value is the row minus it.
                    newRow = (targetRow - this.headerCellCount / columnCount > value) ? (targetRow - pageRows + 1) : targetRow;
                }
                if (newRow < this.headerCellCount / columnCount) {
                    newRow = this.headerCellCount / columnCount;
                }
                else if (newRow > totalRows - pageRows) {
                    newRow = totalRows - pageRows;
                }
                final int newValue = newRow - this.headerCellCount / columnCount;
                if (value != newValue) {
                    this.verticalBar.setValue(newValue);
                }
            }
        }
        if (current != selectedCellIndex) {
            if (selectedCellIndex >= 0) {
                final ViewCanvas canvas = this.getCanvas(selectedCellIndex);
                // The panel is given the new canvas, which is null when the cell is not in view.
                this.panel.updateCleanDim(canvas);
                if (canvas != null) {
                    canvas.repaint();
                }
            }
            return true;
        }
        return false;
    }
    
    public void unselectMoleculeCell(final int cell) {
        final Component canvas = this.getCanvas(cell);
        if (canvas != null) {
            canvas.repaint();
        }
    }
    
    public int molCellIndexFromCellIndex(final int cell) {
        // Each record has exactly one molecule cell, so cell, molecule cell and record numbers
        // coincide and no field key applies.
        return cell;
    }
    
    public int recordIndexFromCellIndex(final int cell) {
        return cell;
    }
    
    public int recordIndexFromMolCellIndex(final int cell) {
        return cell;
    }
    
    public String fieldKeyFromMolCellIndex(final int cell) {
        return null;
    }
    
    public int rowFromRecordIndex(final int record) {
        // Row by integer division: record 9 with 4 columns is row 2.
        final int columnCount = this.getColumnCount();
        return record / columnCount;
    }
    
    public int getCellCount() {
        // Number of data cells: all grid cells minus the header cells.
        return this.getTotalRows() * this.getColumnCount() - this.headerCellCount;
    }
    
    private int getTotalRows() {
        // The panel's fixed row count wins; otherwise enough rows for all records plus the header
        // cells, rounded up, with at least one record slot. With 4 columns and a header, 10
        // records give (10 + 4 + 3) / 4 = 4 rows, none gives (1 + 4 + 3) / 4 = 2.
        int rowCount = this.panel.getRowCount0();
        if (rowCount == 0) {
            final int columnCount = this.getColumnCount();
            final int numRecords = this.getNumRecords();
            rowCount = (numRecords + ((numRecords == 0) ? 1 : 0) + this.headerCellCount + columnCount - 1) / columnCount;
        }
        return rowCount;
    }
    
    public int getColumnCount() {
        return this.panel.getColumnCount();
    }
    
    public int getNumRecordsInARow() {
        return this.getColumnCount();
    }
    
    public double getBestTabScale(final int record, final int molIndex) {
        // For the main molecule, returns the largest scale that fits the record's document in its
        // canvas type's size, chosen as in unsetWinmode, or -1 when sizes, document or painter are
        // missing or the storage fails. Painter bounds are set from the document first if unset,
        // so the fit uses the molecule's extent.
        if (molIndex != 0) {
            return super.getBestTabScale(record, molIndex);
        }
        double maxScale = -1.0;
        if (this.cellSizes != null) {
            final int headerLimit = this.headerCellCount * this.canvasCounts[0];
            int sizeIndex;
            if (record < headerLimit) {
                sizeIndex = ((this.canvasCounts[0] > 0) ? (record % this.canvasCounts[0]) : -1);
            }
            else {
                sizeIndex = this.canvasCounts[0] + (record - headerLimit) % this.canvasCounts[1];
            }
            MDocument mainDoc = null;
            try {
                synchronized (this.storage) {
                    mainDoc = this.storage.getMainDoc(record);
                }
            }
            catch (MDocStorage.RecordUnavailableException ex) {
                this.panel.getErrorDisplay().error("Cannot get non-existent record", ex);
            }
            catch (IOException ex2) {
                this.panel.getErrorDisplay().error("Cannot get document in record", ex2);
            }
            if (sizeIndex >= 0 && mainDoc != null) {
                final Dimension dimension = this.cellSizes[sizeIndex];
                final MolPainter molPainter = this.storage.getMolPainter(record, null);
                if (molPainter != null && dimension != null) {
                    if (!molPainter.areBoundsSet()) {
                        molPainter.setBoundsFor(mainDoc);
                    }
                    maxScale = molPainter.maxScale(dimension);
                }
            }
        }
        return maxScale;
    }
    
    public int getVisibleCanvasCount() {
        return (this.canvases != null) ? this.canvases.size() : 0;
    }
    
    private void enqueueRows(final int topRow) {
        // Asks the fetcher for all records of visibleRows rows from topRow, header row counted:
        // top row 3, 4 columns and 2 visible rows give records 12 to 19.
        final int columnCount = this.getColumnCount();
        final int first = topRow * columnCount;
        final int last = first + columnCount * this.visibleRows - 1;
        this.fetcher.enqueueFetching(this, first, last);
    }
    
    public void updateVisibleCells(final int topRow) {
        // Saves checkbox states under the old position, moves, rebinds and records the new base;
        // saveCheckboxes must see the old first row. A selected cell's animation is restarted on
        // the event thread.
        this.visibleCells(false);
        this.setScrollPosition(this.verticalBar, topRow);
        this.visibleCells(true);
        this.verticalBase = topRow;
        if (this.panel.getSelectedCellIndex() >= 0) {
            if (EventQueue.isDispatchThread()) {
                this.animateSelectedCell();
            }
            else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GridBagView.this.animateSelectedCell();
                    }
                });
            }
        }
    }
    
    private void animateSelectedCell() {
        final int selectedCellIndex = this.panel.getSelectedCellIndex();
        if (selectedCellIndex >= 0) {
            this.panel.setAnimated(selectedCellIndex, this.panel.getAnimLength(selectedCellIndex));
        }
    }
    
    private static String nextTokenOr(final MStringTokenizer tokenizer, final String defaultValue) {
        // Returns null at the end of input, the default for an empty token, otherwise the token
        // itself.
        final String token = tokenizer.trimNextToken();
        return (token == null) ? null : ((token.length() != 0) ? token : defaultValue);
    }
    
    private static Font sharedFont(Font font, final Font[] fonts, final int count) {
        // Returns the first equal font among the first count entries, or the given font when none
        // matches.
        for (int i = 0; i < count; ++i) {
            if (fonts[i].equals(font)) {
                font = fonts[i];
                break;
            }
        }
        return font;
    }
    
    // restores the transient image arrays
    private void readObject(final ObjectInputStream objectInputStream) throws ClassNotFoundException, IOException {
        // The transient image arrays are rebuilt empty after the default fields are read.
        objectInputStream.defaultReadObject();
        this.initImageArrays();
    }
    
    public String getMultiPageSupportedPrintProviderClassName() {
        return "beldetia.marvin.modules.print.GridBagMPageTable";
    }
    
    public boolean hasVerticalScrollbar() {
        return this.verticalBar != null;
    }
    
    @Override
    protected void disableCellOnPanel(final int cell) {
        // Greys out a visible canvas; records out of view are ignored.
        final Component canvas = this.getCanvas(cell);
        if (canvas != null) {
            canvas.setEnabled(false);
        }
    }
    
    @Override
    protected void enableCanvasAgain(final int cell, final int molIndex) {
        final ViewCanvas canvas = this.getCanvas(cell);
        if (canvas != null) {
            canvas.setEnabled(true);
        }
    }
    
    /**
     * Label that never reports a size narrower than its text, so the grid layout gives room for
     * the full text.
     */
    private class ViewLabel extends JLabel
    {
        public ViewLabel() {
        }
        
        public ViewLabel(final String text, final int alignment) {
            super(text, alignment);
        }
        
        private int measureTextWidth() {
            // For HTML text, uses the preferred span of the view Swing keeps under the 'html'
            // client property; otherwise the string width from the current font metrics.
            final Graphics graphics = this.getGraphics();
            FontMetrics fontMetrics = null;
            if (graphics != null) {
                fontMetrics = graphics.getFontMetrics();
            }
            else {
                fontMetrics = this.getFontMetrics(this.getFont());
            }
            final String text = this.getText();
            final View view = (View)this.getClientProperty("html");
            if (view != null) {
                return Math.round(view.getPreferredSpan(View.X_AXIS));
            }
            return SwingUtilities.computeStringWidth(fontMetrics, text);
        }
        
        public Dimension getMinimumSize() {
            final Dimension minimumSize = super.getMinimumSize();
            final int textWidth = this.measureTextWidth();
            if (minimumSize.width < textWidth) {
                minimumSize.width = textWidth;
            }
            return minimumSize;
        }
        
        public Dimension getPreferredSize() {
            final Dimension preferredSize = super.getPreferredSize();
            final int textWidth = this.measureTextWidth();
            if (preferredSize.width < textWidth) {
                preferredSize.width = textWidth;
            }
            return preferredSize;
        }
        
        public Dimension getSize() {
            // getSize is widened too, so code asking for the current size sees at least the text
            // width.
            final Dimension size = super.getSize();
            final int textWidth = this.measureTextWidth();
            if (size.width < textWidth) {
                size.width = textWidth;
            }
            return size;
        }
    }
}
