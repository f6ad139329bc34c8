/*
 * Abstract base for a view that shows documents in cells. Subclasses supply the storage, record
 * fetcher, cell filler, painters, scroll bars and the mapping between cell, molecule and record
 * indexes. The few concrete methods combine these. getNumRecords bounds the record count by
 * storage, source and fetcher. setMolPainter splits a molecule cell index into record and molecule
 * indexes. handlePropertyChange marks a record fixed when its editor window closes. updateCell
 * hands cell filling to cellFiller. Optional cell, button and scroll accessors default to doing
 * nothing or returning null, false, 0 or -1 sentinels.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.Serializable;

import javax.swing.AbstractButton;

/**
 * Wrapper around a {@link ViewPanel View App}.
 */
public abstract class ViewHandler implements Serializable {
    /**
     * Starts off; setDebug also pushes the new value to the scheduler so both stay in step.
     */
    private boolean debug = false;
    /**
     * keeps track of visible documents
     */
    private VisibleDocuments visibleDocs;
    /**
     * updateCell dereferences this without a check, so a subclass must assign it before the first
     * cell is filled.
     */
    protected CellFiller cellFiller;
    
    
    abstract public String getNameAndArgs();

    abstract protected void destruct();

    
    abstract protected void init(ViewPanel viewPanel, Window parentFrame);

    abstract protected void setMarvinCursor();
    
    abstract protected void initTransientC();

    abstract public boolean isIncrementable();



    /**
     * @return true if debug is on
     */
    protected boolean getDebug() {
        return debug;
    }

    /**
     * Sets the debug flag, also on the scheduler if there is one.
     * @param debug a boolean
     */
    protected void setDebug(final boolean debug) {
        this.debug = debug;
        // getScheduler goes through getRecordFetcher, so this needs a record fetcher even though a
        // missing scheduler is tolerated.
        final SequentialScheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.setDebug(debug);
        }
    }
    
    abstract public MDocStorage getStorage();
    
    abstract public CellFiller getCellFiller();
    
    public SequentialScheduler getScheduler() {
        // Dereferences the fetcher directly, so this must not be called before the subclass can
        // return one.
        return getRecordFetcher().getScheduler();
    }
    
    abstract public RecordFetcher getRecordFetcher();

    
    abstract public int getColumnCount();

    abstract public int getNumRecordsInARow();
    
    /**
     * The count is the smaller of how far the fetcher has reached past the storage offset and how
     * many records can exist past that offset. For example, offset 10 with a source maximum of 100
     * and a fetcher end index of 40 gives min(40 - 10, 100 - 10) = 30.
     */
    public int getNumRecords() {
        final MDocStorage storage = getStorage();
        if (storage != null) {
            final MDocSource docSource = storage.getDocSource();
            final int offset = storage.getOffset();
            final int size = storage.getSize();
            // With a document source, the upper bound is the source maximum minus the offset.
            // Without one, it falls back to the storage size, so offset 10, size 50 and end index
            // 70 give min(60, 50) = 50.
            final int possibleRecordCount = docSource != null ? docSource.getRecordCountMax() - offset : size;
            return Math.min(getRecordFetcher().getEndRecordIndex() - offset, possibleRecordCount);
        } else {
            // No storage means nothing has been loaded, so no records are reported.
            return 0;
        }
    }

    /**
     * @param numRecs the new number of records
     */
    abstract protected void setNumRecords(int numRecs);

    abstract protected void storageSizeChanged(final int oldSize, final int newSize);

    abstract protected void storageSizeFinalized(final int staticStorageSize);

    abstract public int getNumMoleculesInRecord();
    
    /**
     * @param row the number of the row to be fetched.
     * @param fieldNames a list of the field names to be fetched.
     * @return the values of fetched fields in an array
     */
    abstract public String[] readTextFieldValues(final int row, final String[] fieldNames);

    /**
     * @param docRecordIndex the record index
     * @param doc the <code>MDocument</code>
     */
    abstract protected void setMainDocumentInRecord(final int docRecordIndex, MDocument doc);
    
    abstract protected void initMainDocumentInRecord(int docRecordIndex, boolean isSingleRecordMode);

    abstract protected void setDocument(final int docRecordIndex, final int i, final MDocument doc);

    abstract protected MDocument getCachedDocument(final int docRecordIndex, final int i);
    
    abstract public MolPainter getMolPainter(int molCellIndex);
    
    abstract protected void setMolPainter(int docRecordIndex, int molRecordIndex, MolPainter painter);
    
    /**
     * Turns a flat molecule cell index into a record index and a position inside that record. For
     * example, if recordIndexFromMolCellIndex returns 2 for cell 7 and each record holds 3
     * molecules, the painter goes to molecule 7 - 2*3 = 1 of record 2.
     */
    public final void setMolPainter(final int molCellIndex, final MolPainter painter) {
        int docRecordIndex = recordIndexFromMolCellIndex(molCellIndex);
        setMolPainter(docRecordIndex, 
                molCellIndex - docRecordIndex*getNumMoleculesInRecord(), 
                painter);
    }
    
    abstract public void setMolCenter(final int recordNumber, final DPoint3 c);
    
    abstract public DPoint3 getMolCenter(final int recordNumber);
    
    
    abstract protected void molLoaded(final MDocument doc, final int index);
    
    
    abstract protected void setValueAt(final Object aValue, final int docRecordIndex, final String column);

    abstract public void setAtomSetSeq(final int docRecordIndex, final int molRecordIndex, final int seq);
    abstract public void setBondSetSeq(final int docRecordIndex, final int molRecordIndex, final int bondIndex, final int seq);    
    abstract public void setBondSetSeqAll(final int docRecordIndex, final int seq);
    
    abstract protected void setWinScale(final double winScale);
    
    abstract protected void setWinScale(final int molIndex, final double winScale);
    
    abstract protected void setDetachable(final boolean b);
    
    abstract protected void setWinmode(final int winMode, final int docRecordIndex);

    /**
     * @param docRecordIndex
     * @return the window of the document record, or <code>null</code>
     */
    abstract public Window getFrame(final int docRecordIndex);

    abstract protected void updateRecord(final int docRecordIndex);

    abstract protected void repaintMolComponent(final int i);

    abstract protected void repaintMols();

    abstract protected void repaintText();
    
    abstract protected void setVisibleSize(final int newWidth, final int newHeight);

    
    abstract public void setAnimated(final int molCellIndex, final boolean animated);
    
    abstract public ViewCanvas getCanvas(final int molCellIndex);
    
    /**
     * No-op by default; subclasses with a table override it.
     */
    protected void setTableContentsEnabled(boolean isEnabled) {}

    /**
     * keeps track of visible documents
     */
    public VisibleDocuments getVisibleDocs() {
        return visibleDocs;
    }

    /**
     * keeps track of visible documents
     */
    public void setVisibleDocs(VisibleDocuments visibleDocs) {
        this.visibleDocs = visibleDocs;
    }

    /**
     * @param i the cell index 
     */
    abstract public void updateVisibleCells(int i);

    abstract protected void removeCellFromPanel(int changedDoc);
    /**
     * @param i index of cell to disable
     */
    abstract protected void disableCellOnPanel(int i);

    abstract protected void addCanvasAgain(int visibleMolCellIndex, int i);

    abstract protected void enableCanvasAgain(int visibleMolCellIndex, int i);

    abstract public int getVisibleRows();

    abstract public int getVisibleCols();

    /**
     * Returns -1 by default.
     * 
     * @param absoluteCellIndex
     * @return the visible cell index, or -1
     */
    public int getVisibleCellIndex(int absoluteCellIndex) {
        // -1 signals that this handler keeps no visible/absolute cell mapping.
        return -1;
    }

    /**
     * Returns -1 by default.
     * 
     * @param visibleCellIndex
     * @return the absolute cell index, or -1
     */
    public int getAbsoluteCellIndex(int visibleCellIndex) {
        // -1 signals that this handler keeps no visible/absolute cell mapping.
        return -1;
    }
    
    public void setBorderWidth(int width) {
        
    }
    
    /**
     * Cell labels are dropped and read back as null unless a subclass stores them; the cell filler
     * writes them through setL.
     */
    public String getL(int visMolCellIndex) {
        return null;
    }
    
    public void setL(int visMolCellIndex, String l) {
        
    }

    abstract public void setRecordIDBackground(int docRecordIndex, Color color);

    abstract public void setRecordIDForeground(int docRecordIndex, Color color);
    
    public void setActionB(int docRecordIndex, String actionB) {
        
    }

    public void setActionC(int docRecordIndex, String actionC) {
        
    }

    public boolean getC(int visMolCellIndex) {
        return false;
    }
    
    public void setC(int visMolCellIndex, boolean c) {
        
    }
    
    /**
     * The cell filler writes text slots at cellIndex * attributeCount + slot through setT. The
     * base class neither stores nor returns them.
     */
    public String getT(int docRecordIndex) {
        return null;
    }
    
    public void setT(int docRecordIndex, String t) {
        
    }
    
    public AbstractButton getVisibleButtonB(int visMolCellIndex) {
        return null;
    }
    
    public AbstractButton getVisibleButtonC(int visMolCellIndex) {
        return null;
    }
    
    /**
     * -1 means the button is not one of this handler's cell buttons.
     */
    public int indexOfButtonC(AbstractButton button) {
        return - 1;
    }
    
    public int indexOfButtonB(AbstractButton button) {
        return - 1;
    }

    public void unsetWinmode(int visibleMolCellIndex, MolPainter mp, double invgrid) {
        
    }
    
    protected void setVisibleCell(int recordIndex) {
        
    }

    public void setVisibleCanvas(MolPainterCommon mpc, int recordIndex, int molIndex) {
    }
    
    abstract protected void visibleCells(boolean isSetVisible);
    
    protected void mouseReleasedOver(MolButton mb) {
        
    }
    
    abstract protected void keyPressed(int keyCode);
    
    abstract public int getTopLeft();
    
    abstract public void setTopLeft(final int topLeft);
    
    public void setVerticalScrollBarMaximum(final int newVal) {
        
    }
    
    abstract public void setScrollBarsValue(int h, int v);

    abstract public int getScrollBarRowIncrement();
    
    abstract public int[] getScrollBarsMax();

    abstract public void setScrollBarsMax(int h, int v);

    public int[] getScrollBarsMin() {
     // {-1, -1} means the handler has no scroll bar minimum to report; a new array is built on
     // each call.
     return new int[] {-1, -1};   
    }
    
    public int[] getScrollBarsValue() {
        // Same {-1, -1} sentinel, here for the current scroll bar values.
        return new int[] {-1, -1};           
    }
    
    abstract public boolean setSelectedCellIndex(final int molCellIndex);
    
    abstract public void unselectMoleculeCell(int molCellIndex);
    
    abstract public int molCellIndexFromCellIndex(int cellIndex);
    
    abstract public int recordIndexFromCellIndex(int cellIndex);
    
    abstract public int recordIndexFromMolCellIndex(int molCellIndex);
    
    abstract public String fieldKeyFromMolCellIndex(int molCellIndex);

    abstract public int rowFromRecordIndex(int docRecordIndex);
    
    public int getCellCount() {
        // Reports no cells unless a subclass overrides it.
        return 0;
    }
    
    public double getBestTabScale(int w, int h) {
        // -1 means no scale was computed.
        return - 1; 
    }

    /**
     * Removes the canvas from its listeners.
     */
    protected static void destroyViewCanvas(ViewCanvas c) {
        // Detaches the canvas from the listeners it registered with, so it no longer receives
        // events after its cell is destroyed.
        c.removeFromListeners();
    }
    
    /**
     * Reacts only to a "windowClosing" property fired by the given parent. Its new value names the
     * closing window, with a record index after a known prefix. The record with that index is
     * marked fixed in storage.
     */
    protected void handlePropertyChange(final PropertyChangeEvent pce, final Component parent) {
        final String key = pce.getPropertyName();
        final Object nv = pce.getNewValue();
        // Compared by identity, so events from any other component, or with other property names,
        // are ignored.
        if (pce.getSource() == parent && key.equals("windowClosing")) {
            final String s = nv.toString();
            try {
                int fixedRecordIndex = -1;
                if (s.startsWith("sketchInView")) {
                    // "sketchInView5" marks record 5 as fixed.
                    fixedRecordIndex = Integer.parseInt(s.substring("sketchInView".length()));
                } else if (s.startsWith("EditMolfileFrame-import")) {
                    // For example, "EditMolfileFrame-import3" yields record 3; a suffix that is
                    // not an integer throws NumberFormatException and nothing is marked.
                    fixedRecordIndex = Integer.parseInt(s.substring("EditMolfileFrame-import".length()));
                }
                // Strings matching neither prefix leave the index at -1, and a negative suffix
                // such as "sketchInView-2" parses to -2; both are skipped here.
                if (fixedRecordIndex >= 0) {
                    // Assumes storage exists whenever such a window closes.
                    getStorage().setFixed(fixedRecordIndex);
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    public abstract String getMultiPageSupportedPrintProviderClassName();
    
    public abstract boolean hasVerticalScrollbar();

    protected void updateCell(int index, MDocument doc, String cellLabel, int numberOfMolecules) {
        // Delegates all cell content, including labels and text attributes, to the configured
        // filler.
        cellFiller.fillCellInViewApp(index, doc, cellLabel, numberOfMolecules);
    }
}
