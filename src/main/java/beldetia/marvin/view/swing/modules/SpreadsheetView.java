/*
 * Shows the records of a storage as the rows of a Swing table, one record per row, with the
 * columns parsed from the text after the first colon of the view's name. The row count follows the
 * storage's size through a storage listener that posts each update to the event thread. Documents
 * reach the rows through the record fetcher and the cell filler, land in a size-limited map by
 * row, and are drawn by the cell renderers. Scrolling or resizing the viewport calls fetchVisible,
 * which asks the fetcher for rows in view that have no document yet. Many ViewHandler hooks meant
 * for per-cell canvases do nothing here, since the table and its renderers draw every cell.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.RecordFetcher;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows the records of the storage as the rows of a table. The name is
 * "SpreadsheetView:&lt;config&gt;", the config a comma separated list of columns: "#" the record
 * number, "M" the main molecule, "|" the end of the columns identifying the record (no column
 * itself), "T:&lt;field&gt;" a text field and "M:&lt;field&gt;" a structure field, the field names
 * escaped with {@link EncodingUtil#escape(String, int)}.
 */
public class SpreadsheetView extends ViewHandler {
    private static final long serialVersionUID = 1L;

    /** Number of documents (and of parsed structure fields) kept for the rows. */
    private static final int DOC_CACHE = 512;

    /**
     * Kept exactly as given for getNameAndArgs; the constructor reads the column config from the
     * part after the first colon.
     */
    private final String nameAndArgs;
    /**
     * Never null: the constructor puts an empty MDocStorage(0) in place of a missing storage.
     */
    private final MDocStorage storage;
    private final RecordFetcher fetcher;
    /** Column kinds: '#' number, 'M' main molecule, 'T' text field, 'S' structure field. */
    private final char[] kinds;
    /**
     * For each column, the unescaped field name of a 'T' or 'S' column, and null for the
     * one-character '#' and 'M' columns.
     */
    private final String[] keys;
    /**
     * Row index to the document delivered last, in access order, so a get refreshes an entry;
     * every use below locks the map itself.
     */
    private final Map<Integer, MDocument> docs = lru();
    /**
     * Parsed structure fields, keyed by row, a newline and the field name; a null value records a
     * field that could not be parsed, which is why lookups test containsKey instead of get.
     */
    private final Map<String, MDocument> fieldDocs = lru();
    private final MDocStorage.Listener storageListener;
    private ViewPanel panel;
    private transient JTable table;
    private transient JScrollPane scrollPane;
    /**
     * The row count the model reports; only updateRows changes it after init, so the table events
     * it fires always match.
     */
    private int rows = 0;
    private int rowHeight = 80;
    /**
     * True while the view changes the table's selection itself, so the selection listener does not
     * send that change back to the panel.
     */
    private boolean selecting = false;

    /** The rows; package-private for the tests. */
    final AbstractTableModel model = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows;
            }

            @Override
            public int getColumnCount() {
                return kinds.length;
            }

            @Override
            public String getColumnName(int col) {
                // A leading "$" is dropped from the header, so the field "$name" shows as "name".
                return (kinds[col] == '#') ? "#"
                    : (kinds[col] == 'M') ? "Structure"
                    : keys[col].startsWith("$") ? keys[col].substring(1) : keys[col];
            }

            @Override
            public Object getValueAt(int row, int col) {
                // Every column reads the row's document first, even the '#' column, which does not
                // need it.
                MDocument doc = getCachedDocument(row, 0);
                switch (kinds[col]) {
                case '#':
                    // One-based record number shifted by the storage's offset: with offset 100,
                    // row 0 shows 101.
                    return Integer.valueOf(storage.getOffset() + row + 1);
                case 'M':
                    return doc;
                case 'T':
                    return (doc != null) ? storage.getFieldAccessor().getField(doc, keys[col]) : null;
                default:
                    // The remaining kind is 'S', a structure field parsed from the row's document.
                    return (doc != null) ? fieldStructure(row, doc, keys[col]) : null;
                }
            }
        };

    public SpreadsheetView(String nameAndArgs, MDocStorage topStorage,
                           SequentialScheduler scheduler, int priority) {
        this.nameAndArgs = nameAndArgs;
        this.storage = (topStorage != null) ? topStorage : new MDocStorage(0);
        // The rows follow the storage's size through the storage listener below, which also
        // hears the size changes made by reading.
        this.fetcher = new RecordFetcher(storage, () -> { }, null, scheduler, priority);
        storageListener = new MDocStorage.Listener() {
                @Override
                public void docProduced(MDocStorage s, MDocument doc, int index) {
                }

                /** Forgets the documents of the rows removed, and updates the row count. */
                @Override
                public void storageSizeChanged(MDocStorage s, int oldSize, int newSize) {
                    // Only a shrink drops cached documents: going from 10 to 6 removes rows 6 to
                    // 9. The field cache has string keys, so it is cleared whole.
                    if (newSize < oldSize) {
                        synchronized (docs) {
                            docs.keySet().removeIf(k -> k >= newSize);
                        }
                        synchronized (fieldDocs) {
                            fieldDocs.clear();
                        }
                    }
                    // Posted to the event thread, so the row count and the table events change
                    // only there.
                    updateRowsLater();
                }

                @Override
                public void storageSizeFinalized(MDocStorage s) {
                    updateRowsLater();
                }
            };
        storage.addListener(storageListener);

        // Escaped field names hold no commas.
        String config = nameAndArgs.substring(nameAndArgs.indexOf(':') + 1);
        List<String> columns = new ArrayList<String>();
        for (String t : config.split(",")) {
            // Other tokens, including "|", make no column.
            if (t.equals("#") || t.equals("M") || t.startsWith("T:") || t.startsWith("M:")) {
                columns.add(t);
            }
        }
        kinds = new char[columns.size()];
        keys = new String[columns.size()];
        for (int i = 0; i < kinds.length; i++) {
            String c = columns.get(i);
            // "M:" becomes 'S' to set a structure field apart from the bare "M" main-molecule
            // column; other kinds keep their first character.
            kinds[i] = c.startsWith("M:") ? 'S' : c.charAt(0);
            // "T:$name" gives the key "$name" after unescaping.
            keys[i] = (c.length() > 2) ? EncodingUtil.unescape(c.substring(2)) : null;
        }
    }

    /**
     * The third argument makes the map access-ordered; removeEldestEntry then drops the least
     * recently used entry once the size passes DOC_CACHE, so the 513th distinct row evicts the
     * oldest.
     */
    private static <K> Map<K, MDocument> lru() {
        return new LinkedHashMap<K, MDocument>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, MDocument> eldest) {
                return size() > DOC_CACHE;
            }
        };
    }

    /** The number of table rows: the storage size, limited by the record count. */
    private int computeRows() {
        // With 1000 documents stored and 200 records, the table shows 200 rows; a negative result
        // is raised to zero.
        return Math.max(0, Math.min(storage.getSize(), getNumRecords()));
    }

    private void updateRowsLater() {
        EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateRows();
                }
            });
    }

    /** Brings the table's row count in step with the storage; in the event thread. */
    private void updateRows() {
        int n = computeRows();
        int old = rows;
        // Set before firing, so the table already sees the new count when it handles the event.
        rows = n;
        // From 5 rows to 8 fires rowsInserted(5, 7); from 8 to 5 fires rowsDeleted(5, 7).
        if (n > old) {
            model.fireTableRowsInserted(old, n - 1);
        } else if (n < old) {
            model.fireTableRowsDeleted(n, old - 1);
        }
    }

    /**
     * Asks the fetcher for the rows in view when one of them has no document yet, or for one
     * more row when the last row is in view and the source may hold more.
     */
    private void fetchVisible() {
        // Before init the table is null; with no rows there is nothing in view.
        if (table == null || rows == 0) {
            return;
        }
        Rectangle view = scrollPane.getViewport().getViewRect();
        // The viewport has no height until it is laid out; later viewport change events do the
        // fetching then.
        if (view.height <= 0) {
            return;
        }
        // rowAtPoint returns -1 for a point outside every row, so first is raised to 0.
        int first = Math.max(0, table.rowAtPoint(view.getLocation()));
        int last = table.rowAtPoint(new java.awt.Point(view.x, view.y + view.height - 1));
        // The view's bottom edge is below the last row, so the last row counts as the last in
        // view.
        if (last < 0) {
            last = rows - 1;
        }
        // While the source may hold more, a range one past the last row is asked for; when the
        // fetcher's reading changes the storage's size, the storage listener adds the rows.
        if (last == rows - 1 && !storage.isSizeFinal()) {
            fetcher.enqueueFetching(this, first, last + 1);
            return;
        }
        // One request covers the whole range in view as soon as any row in it lacks a document.
        for (int i = first; i <= last; i++) {
            if (getCachedDocument(i, 0) == null) {
                fetcher.enqueueFetching(this, first, last);
                return;
            }
        }
    }

    private void repaintRow(final int row) {
        EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Checked when it runs, since the rows may have shrunk after the repaint was
                    // posted.
                    if (row < rows) {
                        model.fireTableRowsUpdated(row, row);
                    }
                }
            });
    }

    /** The structure in a field's molfile value, or null if it cannot be read. */
    private MDocument fieldStructure(int row, MDocument doc, String field) {
        // The newline separator keeps row prefixes apart: putDocument's prefix "1\n" does not
        // match the key "12\nfield".
        String key = row + "\n" + field;
        synchronized (fieldDocs) {
            if (fieldDocs.containsKey(key)) {
                return fieldDocs.get(key);
            }
        }
        // The lock is not held while the field is read and parsed.
        String text = storage.getFieldAccessor().getField(doc, field);
        MDocument fdoc = null;
        // A missing or blank value is cached as null without parsing.
        if (text != null && text.trim().length() != 0) {
            try {
                fdoc = MolImporter.importDoc(text, null);
            } catch (IOException ex) {
                // not a structure: the cell stays empty
            }
        }
        // Failed parses are cached as null too, so the text is not parsed again until the row's
        // document is replaced or the storage shrinks.
        synchronized (fieldDocs) {
            fieldDocs.put(key, fdoc);
        }
        return fdoc;
    }

    @Override
    public String getNameAndArgs() {
        return nameAndArgs;
    }

    @Override
    protected void destruct() {
        // Removing the listener stops the storage from posting row updates to this view; the
        // scroll pane exists only if init ran.
        storage.removeListener(storageListener);
        if (panel != null && scrollPane != null) {
            panel.remove(scrollPane);
        }
    }

    @Override
    protected void init(ViewPanel viewPanel, Window parentFrame) {
        panel = viewPanel;
        // Fetched documents reach the rows through this filler, which calls putDocument.
        cellFiller = new Filler();
        rowHeight = intParameter("rowheight", rowHeight);
        int columnWidth = intParameter("columnwidth", 120);
        // Widths in column order: "48,,200" gives the first column 48, keeps the default for the
        // second and gives the third 200.
        String widths = panel.getParameter("columnwidths");
        String[] colWidths = (widths != null) ? widths.split(",") : new String[0];

        table = new JTable(model);
        // Without auto resizing the preferred widths hold, and wide tables scroll sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowHeight(rowHeight);
        // One selected row, matching the panel's single selected cell index.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setTransferHandler(null); // leaves Ctrl+V to the panel
        for (int i = 0; i < kinds.length; i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            // The '#' column defaults to 48 pixels; the others to the "columnwidth" parameter,
            // else 120.
            int w = (kinds[i] == '#') ? 48 : columnWidth;
            try {
                if (i < colWidths.length && colWidths[i].trim().length() != 0) {
                    w = Integer.parseInt(colWidths[i].trim());
                }
            } catch (NumberFormatException ex) {
                // the default width is kept
            }
            column.setPreferredWidth(w);
            // 'M' and 'S' columns are drawn as structures; '#' and 'T' columns as text.
            column.setCellRenderer((kinds[i] == 'M' || kinds[i] == 'S') ? new MolRenderer()
                                   : new TextRenderer(keys[i]));
        }
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    int row = table.getSelectedRow();
                    // Skips events of a selection still being dragged and changes made by
                    // setSelectedCellIndex or unselectMoleculeCell, so only user selections go to
                    // the panel.
                    if (!e.getValueIsAdjusting() && !selecting && row >= 0) {
                        panel.setSelectedCellIndex(row);
                    }
                }
            });
        MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int row = table.rowAtPoint(e.getPoint());
                    // The component test keeps double clicks on the empty viewport below the rows
                    // from opening a row.
                    if (e.getClickCount() == 2 && row >= 0 && e.getComponent() == table) {
                        panel.doubleClick(row);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // AWT reports the popup trigger on press on some platforms and on release on
                    // others, so both are checked.
                    mouseReleased(e);
                }

                /** The popup is built when shown: the panel's items need its table support. */
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        JPopupMenu popup = new JPopupMenu();
                        panel.addPopupItems(popup);
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            };
        table.addMouseListener(mouse);

        scrollPane = new JScrollPane(table);
        // On the viewport as well, so the popup opens in the empty area below the last row.
        scrollPane.getViewport().addMouseListener(mouse);
        // Scrolling and resizing both change the viewport, and each may bring rows without
        // documents into view.
        scrollPane.getViewport().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    fetchVisible();
                }
            });
        panel.setLayout(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
        // One molecule for each record.
        panel.initMolArrays(getNumRecords(), 1);
        fetcher.setErrorDisplay(panel.getErrorDisplay());
        // Starting from zero, updateRows fires one insertion for every row the storage already
        // holds, then fetchVisible asks for those in view.
        rows = 0;
        updateRows();
        fetchVisible();
    }

    /**
     * Catching RuntimeException covers both a missing parameter, whose trim fails, and a
     * NumberFormatException.
     */
    private int intParameter(String name, int def) {
        try {
            return Integer.parseInt(panel.getParameter(name).trim());
        } catch (RuntimeException ex) { // missing or not a number
            return def;
        }
    }

    @Override
    protected void setMarvinCursor() {
        if (table != null) {
            table.setCursor(panel.getCurrentCursor());
        }
    }

    @Override
    protected void initTransientC() {
    }

    @Override
    public boolean isIncrementable() {
        return false;
    }

    @Override
    public MDocStorage getStorage() {
        return storage;
    }

    @Override
    public CellFiller getCellFiller() {
        return cellFiller;
    }

    @Override
    public RecordFetcher getRecordFetcher() {
        return fetcher;
    }

    /** One record a row. */
    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getNumRecordsInARow() {
        return 1;
    }

    @Override
    protected void setNumRecords(int numRecs) {
        // Only the storage is changed; its listener then brings the rows in step.
        storage.setSize(numRecs);
    }

    /** The view follows the storage through its own listener. */
    @Override
    protected void storageSizeChanged(int oldSize, int newSize) {
    }

    /** The view follows the storage through its own listener. */
    @Override
    protected void storageSizeFinalized(int staticStorageSize) {
    }

    @Override
    public int getNumMoleculesInRecord() {
        return 1;
    }

    @Override
    public String[] readTextFieldValues(int row, String[] fieldNames) {
        // Reads the same document the cells show: the one delivered last, else the storage's
        // cached one.
        MDocument doc = getCachedDocument(row, 0);
        String[] values = new String[fieldNames.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = storage.getFieldAccessor().getField(doc, fieldNames[i]);
        }
        return values;
    }

    @Override
    protected void setMainDocumentInRecord(int docRecordIndex, MDocument doc) {
        // The document goes to the storage, to the visible-documents window if there is one, and
        // to the row map, which also repaints the row.
        storage.storeMainDoc(doc, docRecordIndex);
        if (getVisibleDocs() != null) {
            getVisibleDocs().store(docRecordIndex, doc);
        }
        putDocument(docRecordIndex, doc);
    }

    /**
     * Replacing a row's document drops that row's parsed structure fields, so its 'S' cells are
     * parsed again from the new document.
     */
    private void putDocument(int row, MDocument doc) {
        synchronized (docs) {
            docs.put(Integer.valueOf(row), doc);
        }
        synchronized (fieldDocs) {
            fieldDocs.keySet().removeIf(k -> k.startsWith(row + "\n"));
        }
        repaintRow(row);
    }

    /** Follows {@link #molLoaded}, which has repainted the row. */
    @Override
    protected void initMainDocumentInRecord(int docRecordIndex, boolean isSingleRecordMode) {
    }

    @Override
    protected void setDocument(int docRecordIndex, int i, MDocument doc) {
        // Each record holds one molecule, index 0; other indexes are ignored.
        if (i == 0) {
            setMainDocumentInRecord(docRecordIndex, doc);
        }
    }

    /** The row's document: the one delivered last, else the storage's cached one. */
    @Override
    protected MDocument getCachedDocument(int docRecordIndex, int i) {
        // Only index 0 exists; a negative record index has no row.
        if (docRecordIndex < 0 || i != 0) {
            return null;
        }
        synchronized (docs) {
            MDocument doc = docs.get(Integer.valueOf(docRecordIndex));
            if (doc != null) {
                return doc;
            }
        }
        // Null here means the row is not loaded yet, which is what fetchVisible tests.
        return storage.getCachedDoc(docRecordIndex, null);
    }

    @Override
    public MolPainter getMolPainter(int molCellIndex) {
        return storage.getMolPainter(molCellIndex, null);
    }

    @Override
    protected void setMolPainter(int docRecordIndex, int molRecordIndex, MolPainter painter) {
        // Only the record's one molecule has a painter.
        if (molRecordIndex == 0) {
            storage.setMolPainter(docRecordIndex, null, painter);
        }
    }

    @Override
    public void setMolCenter(int recordNumber, DPoint3 c) {
        storage.setMolCenter(recordNumber, null, c);
    }

    @Override
    public DPoint3 getMolCenter(int recordNumber) {
        DPoint3 c = storage.getMolCenter(recordNumber, null);
        // A new DPoint3 is returned in either case, built from the stored center or
        // default-constructed when none is stored.
        return (c != null) ? new DPoint3(c) : new DPoint3();
    }

    /** Stores the fetched document (an empty one for null) with its stored atom and bond sets. */
    @Override
    protected void molLoaded(MDocument doc, int index) {
        // A null becomes an empty document, so the row counts as loaded and fetchVisible does not
        // ask for it again; MolRenderer draws nothing for an empty document.
        setMainDocumentInRecord(index, (doc != null) ? doc : new MDocument(new Molecule()));
        // The stored atom and bond sets are applied after the document is in place.
        panel.setAtomAndBondSets(index);
    }

    @Override
    protected void setValueAt(Object aValue, int docRecordIndex, String column) {
        // Only the main document, given with a null column, is handled; values for named columns
        // are ignored.
        if (column == null) {
            molLoaded((MDocument) aValue, docRecordIndex);
        }
    }

    @Override
    public void setAtomSetSeq(int docRecordIndex, int atom, int seq) {
        // With the document loaded, the atom in each primary molecule gets the sequence and the
        // row is repainted; otherwise the change is passed to the storage by record.
        MDocument doc = getCachedDocument(docRecordIndex, 0);
        if (doc != null) {
            for (Molecule m : doc.getPrimaryMolecules()) {
                m.getAtom(atom).setSetSeq(seq);
            }
            repaintRow(docRecordIndex);
        } else {
            storage.setAtomSetSeq(docRecordIndex, null, atom, seq);
        }
    }

    @Override
    public void setBondSetSeq(int docRecordIndex, int atom1, int atom2, int seq) {
        MDocument doc = getCachedDocument(docRecordIndex, 0);
        if (doc != null) {
            for (Molecule m : doc.getPrimaryMolecules()) {
                // The bond is found by the indexes of its two atoms.
                m.getBond(m.getBondTable().getBondIndex(atom1, atom2)).setSetSeq(seq);
            }
            repaintRow(docRecordIndex);
        } else {
            storage.setBondSetSeq(docRecordIndex, null, atom1, atom2, seq);
        }
    }

    @Override
    public void setBondSetSeqAll(int docRecordIndex, int seq) {
        MDocument doc = getCachedDocument(docRecordIndex, 0);
        if (doc != null) {
            // Unlike the two methods above, this one covers every non-empty molecule, not only the
            // primary ones.
            for (Molecule m : doc.getAllNonEmptyMolecules()) {
                for (int j = 0; j < m.getBondCount(); j++) {
                    m.getBond(j).setSetSeq(seq);
                }
            }
            repaintRow(docRecordIndex);
        } else {
            storage.setBondSetSeqAll(docRecordIndex, null, seq);
        }
    }

    /**
     * The table has no per-record windows, scales or detaching, so these hooks do nothing and
     * getFrame has no window.
     */
    @Override
    protected void setWinScale(double winScale) {
    }

    @Override
    protected void setWinScale(int molIndex, double winScale) {
    }

    @Override
    protected void setDetachable(boolean b) {
    }

    @Override
    protected void setWinmode(int winMode, int docRecordIndex) {
    }

    @Override
    public Window getFrame(int docRecordIndex) {
        return null;
    }

    /** Follows {@link #molLoaded}, which has repainted the row. */
    @Override
    protected void updateRecord(int docRecordIndex) {
    }

    @Override
    protected void repaintMolComponent(int i) {
        // A cell index is a row here.
        repaintRow(i);
    }

    @Override
    protected void repaintMols() {
        if (table != null) {
            table.repaint();
        }
    }

    @Override
    protected void repaintText() {
        // Text and structures are in the same table, so one repaint covers both.
        repaintMols();
    }

    @Override
    protected void setVisibleSize(int newWidth, int newHeight) {
    }

    @Override
    public void setAnimated(int molCellIndex, boolean animated) {
    }

    @Override
    public ViewCanvas getCanvas(int molCellIndex) {
        // No canvases: the renderers draw every cell.
        return null;
    }

    /** After a fetch: shows the records and reads ahead of them. */
    @Override
    public void updateVisibleCells(int i) {
        // Rows first, so the rows just fetched exist before the repaint; then the fetcher may read
        // ahead.
        updateRows();
        repaintMols();
        fetcher.startPrereadIfNeeded();
    }

    @Override
    protected void removeCellFromPanel(int changedDoc) {
    }

    @Override
    protected void disableCellOnPanel(int i) {
    }

    @Override
    protected void addCanvasAgain(int visibleMolCellIndex, int i) {
    }

    @Override
    protected void enableCanvasAgain(int visibleMolCellIndex, int i) {
    }

    @Override
    public int getVisibleRows() {
        // A 500-pixel viewport with 80-pixel rows gives 6; at least 1, and 1 before init.
        // keyPressed uses it as the page size.
        return (scrollPane != null)
            ? Math.max(1, scrollPane.getViewport().getExtentSize().height / rowHeight) : 1;
    }

    @Override
    public int getVisibleCols() {
        return 1;
    }

    /** Nothing colours the record IDs. */
    @Override
    public void setRecordIDBackground(int docRecordIndex, Color color) {
    }

    /** Nothing colours the record IDs. */
    @Override
    public void setRecordIDForeground(int docRecordIndex, Color color) {
    }

    @Override
    protected void visibleCells(boolean isSetVisible) {
        // Hiding needs no work; showing repaints the table.
        if (isSetVisible) {
            repaintMols();
        }
    }

    /**
     * Moves the selection with the arrow, page, Home and End keys; Enter double clicks the
     * selected row.
     */
    @Override
    protected void keyPressed(int keyCode) {
        int row = panel.getSelectedCellIndex();
        if (keyCode == KeyEvent.VK_ENTER) {
            if (row >= 0) {
                panel.doubleClick(row);
            }
            return;
        }
        // With no selection the row is -1, so Down selects row 0 and Up is raised to 0 as well.
        int page = getVisibleRows();
        switch (keyCode) {
        case KeyEvent.VK_UP: row--; break;
        case KeyEvent.VK_DOWN: row++; break;
        case KeyEvent.VK_PAGE_UP: row -= page; break;
        case KeyEvent.VK_PAGE_DOWN: row += page; break;
        case KeyEvent.VK_HOME: row = 0; break;
        case KeyEvent.VK_END: row = rows - 1; break;
        default: return;
        }
        // With 10 rows, Page Down from row 8 and a page of 6 gives 14, kept to 9. With no rows the
        // result is 0, which the next test stops.
        row = Math.max(0, Math.min(row, rows - 1));
        if (rows > 0 && row != panel.getSelectedCellIndex()) {
            panel.setSelectedCellIndex(row);
        }
    }

    /** The first row in view. */
    @Override
    public int getTopLeft() {
        // An empty view gives -1 from rowAtPoint, shown as row 0.
        return (table != null)
            ? Math.max(0, table.rowAtPoint(scrollPane.getViewport().getViewPosition())) : 0;
    }

    @Override
    public void setTopLeft(int topLeft) {
        if (table != null && topLeft >= 0 && topLeft < rows) {
            // Puts the row's top at the viewport's top: row 3 with 80-pixel rows sets the bar to
            // 240. Fetching runs even when the index is out of range.
            scrollPane.getVerticalScrollBar().setValue(table.getCellRect(topLeft, 0, true).y);
        }
        fetchVisible();
    }

    /** The scroll pane keeps the bars; nothing moves them through the view. */
    @Override
    public void setScrollBarsValue(int h, int v) {
    }

    @Override
    public int getScrollBarRowIncrement() {
        // One arrow click on the scroll bar moves one row.
        return rowHeight;
    }

    /** No maximum known: the scroll pane keeps the bars. */
    @Override
    public int[] getScrollBarsMax() {
        return new int[] {-1, -1};
    }

    /** The scroll pane sets the bars' range from the table's size. */
    @Override
    public void setScrollBarsMax(int h, int v) {
    }

    /** Selects the row (none for a negative index) and scrolls it into view. */
    @Override
    public boolean setSelectedCellIndex(int molCellIndex) {
        // Needs init to have created the table.
        int old = table.getSelectedRow();
        selecting = true;
        // The flag is reset in finally, so a failing table call does not leave the selection
        // listener silenced.
        try {
            if (molCellIndex >= 0 && molCellIndex < rows) {
                table.setRowSelectionInterval(molCellIndex, molCellIndex);
                table.scrollRectToVisible(table.getCellRect(molCellIndex, 0, true));
            } else {
                table.clearSelection();
            }
        } finally {
            selecting = false;
        }
        // True only when the selected row changed.
        return old != table.getSelectedRow();
    }

    @Override
    public void unselectMoleculeCell(int molCellIndex) {
        // Clears only when that row is the one selected.
        if (table.getSelectedRow() == molCellIndex) {
            selecting = true;
            table.clearSelection();
            selecting = false;
        }
    }

    /**
     * One record a row and one molecule a record, so cell, molecule cell, record and row indexes
     * all coincide.
     */
    @Override
    public int molCellIndexFromCellIndex(int cellIndex) {
        return cellIndex;
    }

    @Override
    public int recordIndexFromCellIndex(int cellIndex) {
        return cellIndex;
    }

    @Override
    public int recordIndexFromMolCellIndex(int molCellIndex) {
        return molCellIndex;
    }

    @Override
    public String fieldKeyFromMolCellIndex(int molCellIndex) {
        return null;
    }

    @Override
    public int rowFromRecordIndex(int docRecordIndex) {
        return docRecordIndex;
    }

    @Override
    public int getCellCount() {
        // One cell a row.
        return rows;
    }

    @Override
    public String getMultiPageSupportedPrintProviderClassName() {
        return null;
    }

    @Override
    public boolean hasVerticalScrollbar() {
        return true;
    }

    /**
     * Fills a row: stores its document in the panel and in the view.
     */
    private class Filler extends CellFiller {
        /**
         * Null documents are ignored. The SDF coloring runs before storing, so the cached document
         * and the panel's molecule carry it.
         */
        @Override
        public void fillCellInViewApp(int cellIndex, MDocument doc, String cellLabel,
                                      int numberOfMolecules) {
            if (doc != null) {
                if (getSDFColoring() != null) {
                    getSDFColoring().perform(doc);
                }
                putDocument(cellIndex, doc);
                panel.setM(cellIndex, doc.getMainMoleculeGraph());
            }
        }
    }

    /** Text cells in the panel's font of the field. */
    private class TextRenderer extends DefaultTableCellRenderer {
        /**
         * Null for the '#' column, which then gets the panel's default field font.
         */
        private final String field;

        TextRenderer(String field) {
            this.field = field;
            // Rows are tall for structures, so text sits at the top of the cell.
            setVerticalAlignment(TOP);
        }

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
                                                       boolean focus, int row, int col) {
            // The superclass sets the text and the selection colours; only the font is changed
            // here.
            super.getTableCellRendererComponent(t, value, selected, focus, row, col);
            Font font = panel.getFieldFont(field);
            setFont((font != null) ? font : panel.getFieldFont(null));
            return this;
        }
    }

    /** Structure cells drawn by a molecule painter, fitted to the cell. */
    private class MolRenderer extends JComponent implements TableCellRenderer {
        /**
         * One painter a renderer; the renderer is reused for every cell of its column, with the
         * document set per cell.
         */
        private final MolPainter painter = new MolPainter(panel.painterCommon);
        private MDocument doc;

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
                                                       boolean focus, int row, int col) {
            // The model gives an MDocument or null for 'M' and 'S' columns.
            doc = (MDocument) value;
            setBackground(selected ? t.getSelectionBackground() : t.getBackground());
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            // Filled first, so unloaded and empty cells still show the selection colour.
            g.fillRect(0, 0, getWidth(), getHeight());
            if (doc != null && !doc.isEmpty()) {
                painter.setBackground(getBackground());
                painter.setBoundsFor(doc);
                painter.setScale(0);
                // Inset two pixels on each side: a 120 by 80 cell is painted in 116 by 76 at (2,
                // 2).
                painter.paint((Graphics2D) g, doc, null,
                              new Rectangle(2, 2, getWidth() - 4, getHeight() - 4));
            }
        }
    }
}
