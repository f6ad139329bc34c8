/*
 * Loads molecule documents from a source into the view panel's document storage and shows them as
 * a matrix grid or as a spreadsheet, as set in TableOptions. start, startNow and enqueueUpdate
 * each hand an UpdateTask to the view handler's scheduler. The task either reuses the storage,
 * when the start index and maximum size match the last load, or reloads it through loadSource. It
 * then calls showMolecules, which hides the panel, rebuilds the layout through updateView, fills
 * the cached cells and shows the panel again. Listeners on the storage and the record fetcher pass
 * size changes and fetched records on to the view handler and its cells. lastStartAt, lastMaxSize
 * and sourceName carry state from one task to the next, and a changed option or a newly found
 * field queues another update.
 */
package beldetia.marvin.view.swing;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.CellType;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.TaskScheduler;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class TableSupport {

    /**
     * Runs user tasks in the record fetcher queue of the current view handler. The handler is
     * looked up again on each call, so the scheduler follows whichever handler the panel holds at
     * that moment.
     */
    public final TaskScheduler scheduler;

    /**
     * Width in pixels that getDefaultSize uses for any view type other than MATRIX_VIEW.
     */
    private static final int DEFAULT_WIDTH = 512;

    /**
     * View type codes compared with options.getViewHandlerType(); updateView treats 0 as "choose
     * automatically".
     */
    private static final int MATRIX_VIEW = 1;

    private static final int SPREADSHEET_VIEW = 2;

    /**
     * Coloring handed to the cell filler; setSDFColoring replaces it, and showMolecules calls init
     * on it before each fill.
     */
    private SDFColoring sdfColoring = null;

    /**
     * Dimensions of the cells' size of a Marvin Table.
     */
    private Dimension cellSize = new Dimension(64, 64);

    private ViewPanel panel = null;

    private TableOptions options = null;

    /**
     * Opens the options dialog; setActionsEnabled enables and disables it together with the four
     * toggle actions.
     */
    private final Action optionsAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TableSupport.this.options.showDialog();
            }
        };

    /**
     * Set once updateView has applied the automatic default for field display, so later updates
     * leave that option to the user.
     */
    private boolean fieldsDefaulted = false;

    /**
     * Set once updateView has applied the automatic default for showing molecule names; while
     * false, every update samples the storage again.
     */
    private boolean molNameDefaulted = false;

    /**
     * True if the document storage had no cache initially.
     */
    private boolean noCache = false;

    /**
     * Contains the start index of the latest loaded source. Used by
     * {@link UpdateTask} to decide whether the storage can be reused.
     */
    private int lastStartAt = Integer.MAX_VALUE;

    /**
     * Contains the max size of the latest loaded source. Used by
     * {@link UpdateTask} to decide whether the storage can be reused.
     */
    private int lastMaxSize = Integer.MIN_VALUE;

    /**
     * When {@link #start(MDocSource,String) start(MDocumentSource,String)}
     * is called, the second parameter is stored in this field, so that it
     * is available to any {@link UpdateTask} instance
     * running later, after <tt>start(...)</tt> returns.
     */
    private String sourceName;

    /**
     * Forwards storage size changes to the view handler.
     */
    private MDocStorage.Listener storageListener =
        new MDocStorage.Listener() {

            // Nothing is done for each single document; cells are filled from recordListener and
            // fillCachedDocuments instead.
            @Override
            public void docProduced(MDocStorage storage,
                MDocument mol, int index) {
            }

            @Override
            public void storageSizeChanged(MDocStorage storage,
                int prevSize, int newSize) {

                // The panel may have no view handler yet, in which case the size change is
                // dropped.
                ViewHandler viewHandler = panel.getViewHandler();
                if (viewHandler != null) {
                    viewHandler.storageSizeChanged(prevSize, newSize);
                }
            }

            @Override
            public void storageSizeFinalized(MDocStorage storage) {
                // Passes the final size of the storage, read at the time of the call, not the last
                // size reported by storageSizeChanged.
                ViewHandler viewHandler = panel.getViewHandler();
                if (viewHandler != null) {
                    viewHandler.storageSizeFinalized(storage.getSize());
                }
            }
        };

    /**
     * Fills the cells of the retrieved records.
     */
    private RecordFetcher.Listener recordListener =
        new RecordFetcher.Listener() {

            // Only visibleDocs is read: its record index and document count give the range of
            // cells to fill.
            @Override
            public void recordsRetrieved(final MDocStorage storage,
                VisibleDocuments docs, final VisibleDocuments visibleDocs) {
                try {
                    // Cells are filled on the event thread while the fetching thread waits.
                    // An interruption is kept for the fetching thread and a cell error printed.
                    EventQueue.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Fills consecutive cells from the first record index; for example
                            // index 20 with 10 documents fills cells 20 to 29, each labelled by
                            // the storage.
                            int startIdx = visibleDocs.getRecordIndex();
                            int num = visibleDocs.getNumDocuments();
                            for (int i = startIdx; i < startIdx + num; i++) {
                                MDocument mol = visibleDocs.getMainDocument(i);
                                fillCell(i, mol, storage.getDocLabel(i, mol), storage.getSize());
                            }
                        }
                    });
                } catch (InterruptedException ex) {
                    // Sets the interrupt flag again so the fetching thread can still see the
                    // interruption after the wait was cut short.
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException ex) {
                    ex.getCause().printStackTrace();
                }
            }
        };

    /**
     * Constructs a new instance.
     */
    TableSupport(ViewPanel panel) {
        this.panel = panel;

        // Both invoke methods route user tasks through the record fetcher, so they run in order
        // with record reading rather than on a thread of their own.
        scheduler = new TaskScheduler() {
                @Override
                public void invokeLater(Runnable task, int priority) {
                    ViewHandler viewHandler = TableSupport.this.panel.getViewHandler();
                    viewHandler.getRecordFetcher().enqueueAccess(task,
                        priority, "user task", viewHandler);
                }

                @Override
                public void invokeAndWait(Runnable task)
                        throws InterruptedException,
                               InvocationTargetException {

                    ViewHandler viewHandler = TableSupport.this.panel.getViewHandler();
                    viewHandler.getRecordFetcher().enqueueAccessAndWait(task, viewHandler);
                }

                @Override
                public void waitForAll() throws InterruptedException {
                    // The view handler's scheduler is the fetcher queue used by the two methods
                    // above.
                    TableSupport.this.panel.getViewHandler().getScheduler().waitForAll();
                }
            };
        // Starts with a coloring that has no mode and no properties until setSDFColoring is
        // called.
        sdfColoring = new SDFColoring(this.panel, null, null);

        this.options = new TableOptions(panel);
        // Any action fired by the options, such as closing the dialog, queues an update that
        // reuses the current source.
        options.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    enqueueUpdate();
                }
            });

        // Sets the clean dimension to its own current value, before the field fonts get the sizes
        // held in the options.
        panel.setCleanDim(panel.getCleanDim());
        // The null key stands for the default field font; the three named pseudo-fields get their
        // own sizes.
        applyFieldFont(null, options.getFieldFontSize());
        applyFieldFont("$MolName",
            options.getMolNameFontSize());
        applyFieldFont("$GenName",
            options.getGenNameFontSize());
        applyFieldFont("$SMILES",
            options.getSMILESFontSize());

        // Read once, at construction time; updateCacheCapacity only changes the capacity when the
        // storage started without a cache.
        this.noCache =  getDocStorage().getCacheCapacity() == 0;

        this.panel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pce) {
                    String name = pce.getPropertyName();
                    // The record subset options can only be changed while the panel has a file.
                    if (name.equals("file")) {
                        File file = TableSupport.this.panel.getFile();
                        TableSupport.this.options.setSubsetChangable(file != null);
                    } else if (name.startsWith("doc")) {
                        int index = Integer.parseInt(name.substring("doc".length()));
                        MDocument mol = TableSupport.this.panel.getDocument(index);
                        TableSupport.this.options.updateFields(mol);
                    }
                }
            });

        // listen to pasted molecule
        this.panel.addPasteListener(new MDocPasteListener() {
                @Override
                public void mdocsPasted(MDocument[] docs, int startIdx) {
                    // A single document pasted at index 0 while the panel holds one molecule
                    // becomes a new source, so the whole table is rebuilt around it.
                    if (startIdx == 0 &&
                            TableSupport.this.panel.getMolCount() == 1 &&
                            docs.length == 1) {
                        TableSupport.this.start(new ArrayMDocSource(docs), "Pasted Molecule");
                    }
                }
            });

        // Loads the label and other settings of the options action from the shared resources under
        // the key "options".
        SwingUtil.initAction(optionsAction, BasicActions.RESOURCES,
            "options", null);
    }

    public TableOptions getTableOptions() {
        return options;
    }

    /**
     * Sets the {@link #cellSize} field.
     */
    public void setCellSize(Dimension dim) {
        // Copies the values into the existing Dimension, so the caller's object is not kept and
        // later changes to it have no effect.
        cellSize.width = dim.width;
        cellSize.height = dim.height;
    }

    public void setSDFColoring(String mode, Properties props) {
        // Takes effect when showMolecules or fillCell next hands the coloring to the cell filler.
        sdfColoring = new SDFColoring(panel, mode, props);
    }

    /**
     * Reads from the {@code MDocumentSource}, and displays the molecules in the
     * {@link ViewHandler}. The task is queued, so the call returns immediately.
     * @param sname       the name of the source; if null, the name of
     *     the previous source is used (e.g. when table options are updated)
     */
    public void start(MDocSource source, String sname) {
        // The hourglass started here is ended by UpdateTask.run in its finally block, even if the
        // task fails.
        panel.beginHourglass();
        this.sourceName = sname;
        UpdateTask task = new UpdateTask(source, sname);
        // Passes the zero-based start record, startAt - 1, as the task's priority argument.
        panel.getViewHandler().getScheduler().invokeLater(task,
            options.getStartAt() - 1, "showMolecules");
    }

    /**
     * Reads from the {@code MDocumentSource}, and displays the molecules in the
     * {@link ViewHandler}. The task is queued, and the call waits until it
     * is finished.
     * @param source   may be null, which means that no molecules are displayed
     * @param sname    the name of the source; if null, the name of
     *     the previous source is used (e.g. when table options are updated)
     * @see #start(MDocSource, String)
     */
    public void startNow(MDocSource source, String sname)
             throws InterruptedException, InvocationTargetException {
        panel.beginHourglass();
        this.sourceName = sname;
        UpdateTask task = new UpdateTask(source, sname);
        // Unlike start, this blocks until the scheduler has run the task, and passes on the
        // exceptions of the wait.
        panel.getViewHandler().getScheduler().invokeAndWait(task);
    }

    /**
     * Shows the current document, re-reading it from the beginning if
     * necessary.
     * @see #start(MDocSource, String)
     */
    public void enqueueUpdate() {
        // we use the previous MDocSource
        panel.beginHourglass();
        // The no-argument task keeps the storage's current document source and falls back to the
        // last stored sourceName.
        final UpdateTask task = new UpdateTask();
        panel.getViewHandler().getScheduler().invokeLater(
            task, options.getStartAt() - 1, "showMolecules");
    }

    public boolean setDocument(int idx, MDocument mol) {
        return fillCellLabeled(idx, mol, null);
    }

    public MDocStorage getDocStorage() {
         // Fails with a NullPointerException when the panel has no view handler.
         return panel.getViewHandler().getStorage();
    }

    /**
     * Returns the size of the Marvin Table viewer to be shown initially.
     */
    public Dimension getDefaultSize() {
        // Sizes the viewer from the option limits and caps it by the screen. For example, 5
        // columns in matrix view give 32 + 5 * 64 = 352 pixels wide, and 4 rows give 32 + 4 * 64 =
        // 288 pixels high.
        int maxRows = options.getMaxRows();
        int maxCols = options.getMaxCols();
        int viewHandlerType = options.getViewHandlerType();

        int w, h;
        Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
        // h = 64 pixels * tableRows + 32 pixels

        if (viewHandlerType == MATRIX_VIEW) {
        // w = 64 pixels * tableColumns + 32 pixels
            w = Math.min(32 + maxCols * 64, sc.width -32);
        } else {
            // Spreadsheet views and the automatic type 0 both use the fixed width.
            w = DEFAULT_WIDTH;
        }
        // Subtract 96 to make some free space on the bottom of the screen.
        h = Math.min(32 + maxRows * 64, sc.height - 96);

        return new Dimension(w, h);
    }

    public void makeTableMenu(Container c) {
        // Adds the options item and four check box items; each check box also queues an update
        // after its own action has run.
        c.add(new ActionMenuItem(optionsAction));

        ActionListener updateListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    enqueueUpdate();
                }
            };

        JMenuItem item;
        item = new ActionCheckBoxMenuItem(options.getFirstToggleAction());
        c.add(item);
        item.addActionListener(updateListener);

        item = new ActionCheckBoxMenuItem(options.getSecondToggleAction());
        c.add(item);
        item.addActionListener(updateListener);

        item = new ActionCheckBoxMenuItem(options.getThirdToggleAction());
        c.add(item);
        item.addActionListener(updateListener);

        item = new ActionCheckBoxMenuItem(options.getFourthToggleAction());
        c.add(item);
        item.addActionListener(updateListener);
    }


    /**
     * Used to block option changes while the table is rebuilt and while the fetcher pre-reads
     * records.
     */
    private void setActionsEnabled(boolean b) {
         options.getSecondToggleAction().setEnabled(b);
         options.getThirdToggleAction().setEnabled(b);
         options.getFourthToggleAction().setEnabled(b);
         options.getFirstToggleAction().setEnabled(b);
         optionsAction.setEnabled(b);
    }

    /**
     * Displays the molecules currently in the storage.
     * @param flags  bit 1: restore the previous graphical parameters;<br>
     *     bit 2: do not set the hourglass while filling the cells
     */
    private void showMolecules(MDocStorage storage, int flags) {
        // An empty storage leaves the panel exactly as it was: nothing is hidden, laid out or
        // filled.
        if (storage.getSize() < 1) {
            return;
        }

        // backup graphical parameters
        final Color molbg = panel.getMolbg();
        final String rendering = panel.getRendering();
        final String navmode = panel.getNavmode();

        // backup top left position
        final ViewHandler viewHandler = panel.getViewHandler();
        // Saves the scroll position as a record index and as a row. For example, top-left 25 with
        // 5 columns is row 5.
        final int backupTopLeft = viewHandler.getTopLeft();
        final int backupColNum = viewHandler.getColumnCount();
        final int backupNumInARow = viewHandler.getNumRecordsInARow();
        final int backupTopRow = backupTopLeft / backupColNum;

        // Remembers whether the keyboard focus was inside the panel, so it can be given back after
        // the panel is hidden and shown again.
        final Component focusOwner =
            KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        final boolean hadFocus = (focusOwner != null) &&
            SwingUtilities.isDescendingFrom(focusOwner, panel);

        try {
            EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // Actions are disabled and the panel hidden before displayStorage, which
                        // passes the current size as the old size for the matrix layout.
                        setActionsEnabled(false);
                        panel.setVisible(false);
                        displayStorage(storage.getSize(), storage, null);

                        // restore top left position
                        ViewHandler viewHandler = TableSupport.this.panel.getViewHandler();
                        final int colNum = viewHandler.getColumnCount();
                        final int numInARow = viewHandler.getNumRecordsInARow();
                        final int newTopLeft;
                        if (colNum == backupColNum &&
                            numInARow == backupNumInARow) {

                            newTopLeft = backupTopLeft;
                        } else {
                            // When the grid shape changed, the saved row is turned into a record
                            // count and back into a row of the new grid. For example, saved row 5
                            // with 2 records a row is record 10; with 4 records a row and 4
                            // columns, 10 / 4 = 2 and 2 * 4 = 8.
                            newTopLeft =
                                backupTopRow * backupNumInARow / numInARow *
                                colNum;
                        }
                        viewHandler.setTopLeft(newTopLeft);
                    }
                });
        } catch (InterruptedException ex) {
            // An interruption is only printed; the method goes on to fill the cells.
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getTargetException();
            System.err.println("TableSupport.showMolecules:");
            cause.printStackTrace();
        }

        // The clean dimension is taken from the largest dimension among the cached documents, and
        // never goes below 2.
        final int cleanDim = Math.max(2, storage.getMaxDimCached());

        // initialize and set the SDF coloring
        sdfColoring.init();
        viewHandler.getCellFiller().setSDFColoring(sdfColoring);

        try {
            // Bit 2 of the flags leaves out the hourglass; UpdateTask passes 1, so the hourglass
            // is started here on top of the caller's own.
            if ((flags & 2) == 0) {
                panel.beginHourglass();
            }
            fillCachedDocuments(storage);
        } finally {
            if ((flags & 2) == 0) {
                panel.endHourglass();
            }
        }

        // set graphical parameters
        if ((flags & 1) != 0) {
            panel.setMolbg(molbg);
            panel.setNavmode(navmode);
            panel.setRendering(rendering);
        } else if (cleanDim != panel.getCleanDim()) {
            panel.setCleanDim(cleanDim);
        }

        // Repaint, then make the panel visible again in the event queue.
        try {
            panel.repaint();
            EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        panel.setVisible(true);
                        setActionsEnabled(true);
                        if (hadFocus) {
                            panel.requestFocusInWindow();
                        }
                    }
                });
        } catch (InterruptedException ex) {
            // Any failure here is printed only; the panel may then stay hidden with its actions
            // disabled.
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        } catch (InvocationTargetException ex) {
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        }
    }

    /**
     * Sets the document source; if it is not rewindable, it will be made
     * rewindable.
     * @return true  if the source is not empty
     */
    private boolean loadSource(MDocSource sourceArg) throws InterruptedException {

        // set parameters
        lastStartAt = options.getStartAt();
        // Recorded before loading so that UpdateTask can later compare them with the options to
        // decide on reuse.
        lastMaxSize = options.getMaxSize();
        final MDocStorage docStorage = getDocStorage();
        // Empties the storage before the new source is set, so it is filled again from the start.
        docStorage.setSize(0);
        final int cacheCapacity;
        // Without a maximum size, the cache holds three screens of cells; for example 4 rows and 5
        // columns give 3 * 20 = 60 documents.
        if (lastMaxSize != 0) {
            cacheCapacity = lastMaxSize;
        } else {
            cacheCapacity = 3 * (options.getMaxRows() * options.getMaxCols());
        }
        docStorage.setCacheCapacity(cacheCapacity);

        // load the source to the storage; null is a valid argument
        docStorage.removeListener(storageListener);
        // A source that cannot rewind is wrapped in a RewindableMDocSource with a 512 argument, so
        // the storage can read earlier records again.
        MDocSource src = (sourceArg != null)
            ? (sourceArg.isRewindable()
                   ? sourceArg
                   : new RewindableMDocSource(sourceArg, 512))
            : null;

        // The subset options can only be changed when there is a source to take a subset from.
        options.setSubsetChangable(src != null);

        // Passes the start record as a zero-based index, together with the maximum size, where 0
        // means no limit.
        docStorage.setDocSource(src, lastStartAt - 1, lastMaxSize);
        // Clears the field list before reading, so only fields found in this source are listed
        // through updateFields.
        options.initFields();
        options.setListFont(panel.getFieldFont(null));


        // update GUI properties
        if (panel.getSaveGlobalGUIProperties()) {
            // GUI settings stored in the input are applied only if the user confirms, and only
            // when the panel is set to save global GUI properties.
            MPropertyContainer pc = docStorage.getGlobalGUIProperties();

            if (pc != null && pc.size() > 0) {
                if (JOptionPane.showConfirmDialog(panel,
                        "The input file includes GUI settings for Marvin.\n"
                                + "Are you sure to overwrite current settings"
                                + " with the input file stored ones?",
                        "Overwrite GUI settings",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    panel.setGlobalGUIProperties(pc);
                }
            }
        }

        // read the first documents into the storage, in the task thread
        Runnable readRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reads up to the cache capacity of documents, stopping at the first null
                    // document, and merges each document's fields into the options.
                    MDocStorage storage = docStorage;
                    int paramCap = cacheCapacity;
                    try {
                        int i;
                        for (i = 0; i < paramCap; i++) {
                            MDocument mol = storage.getMainDoc(i);
                            if (mol == null) {
                                break;
                            }
                            options.updateFields(mol);
                        }

                        // A full buffer with no size limit means the end is still unknown, so the
                        // size is guessed. For example, a capacity of 60 reports (180 + 2) / 2 =
                        // 91.
                        if (storage.getSize() == paramCap && lastMaxSize == 0) {
                            // the buffer filled up; we guess the size: increase
                            // the reported size by about 50% of the buffer
                            storage.setSize((3 * paramCap + 2) / 2);
                        }
                    } catch (MDocStorage.RecordUnavailableException ex) {
                        // On a failed read, lastMaxSize is set to the number of documents read so
                        // far. UpdateTask's reuse check then compares the maximum size option with
                        // this count.
                        lastMaxSize = storage.getSize();
                    } catch (IOException ex) {
                        lastMaxSize = storage.getSize();
                        panel.getErrorDisplay().error("Read error after molecule " +
                            storage.getSize() + ":\n" + ex.getMessage(), ex);
                    }
                }
            };

        SequentialScheduler scheduler =
            panel.getViewHandler().getRecordFetcher().getScheduler();
        // On the fetcher's own task thread the read runs directly, rather than being queued and
        // waited for from that same thread.
        if (scheduler.isTaskThread()) {
            // loadSource is called from the task thread
            readRunnable.run();
        } else {
            scheduler.invokeLater(readRunnable, 0, "initial molecule file reading");
            scheduler.waitForAll();
        }

        // The listener is detached during loading and attached again afterwards, and a single
        // change from 0 to the loaded size is then reported by hand.
        docStorage.addListener(storageListener);
        storageListener.storageSizeChanged(docStorage, 0, docStorage.getSize());

        return docStorage.getSize() > 0;
    }

    /**
     *
     * @return null
     *   if there is no document; or<br>
     *   boolean[2]={true, true} if at least one molecule has properties
     *     and at least one molecule has meaningful names;<br>
     *   boolean[2]={true, false} if at least one molecule has properties
     *     and names are either empty or simply the numbers of the
     *     molecules;<br>
     *   boolean[2]={false, ...} if no molecules have properties
     */
    private boolean[] scanSample(MProgressMonitor mpm) {
        final int sampleSize = 4;
        boolean hasProp = false;
        boolean hasNontrivialName = false,
                hasTrivialName = false;
        try {
            MDocStorage ms = getDocStorage();
            // The offset lets record names be checked against their position in the whole source
            // rather than in the storage.
            int offset = ms.getOffset();
            if (ms.getSize() == 0) {
                return null;
            }

            // Looks at no more than four records; a shorter storage or a missing record ends the
            // sample early.
            for (int i = 0; i < sampleSize; i++) {
                if (i >= ms.getSize()) {
                    // too short file
                    break;
                }
                MDocument mol = ms.getMainDoc(i, mpm);
                if (mol == null) {
                    if (i == 0) {
                        return null;
                    } else {
                        break;
                    }
                }

                Molecule molG = mol.getMainMoleculeGraph();
                hasProp |= (molG.getPropertyCount() > 0);

                String name = molG.getName().trim();
                hasNontrivialName |= name.length() != 0;

                // hasTrivialName stays true only while every sampled name equals its one-based
                // position. For example, offset 10 expects "11" at i = 0; once false it is never
                // checked again.
                if (i == 0 || hasTrivialName) {
                    hasTrivialName = name.equals(String.valueOf(
                                                 offset + i + 1));
                }
            }
        } catch (MDocStorage.RecordUnavailableException ex) {
            // ignored
        } catch (MDocStorage.CancellationException ex) {
            // ignored
        } catch (IOException ex) {
            // ignored
        }

        // A read failure inside the loop still returns the flags gathered from the records read
        // before it.
        return new boolean[]{hasProp,
                             hasNontrivialName && !hasTrivialName};
    }

    /**
     * @param mpm    the progress monitor used if scanning the document source;
     *     can be null.
     */
    private void displayStorage(final int oldSize,
                                final MDocStorage ms,
                                final MProgressMonitor mpm) {
        // Delegates to updateView unchanged.
        updateView(oldSize, ms, mpm);
    }

    /**
     * Sets up the view handler according to the options and the storage.
     */
    private void updateView(final int oldSize,
                            final MDocStorage ms,
                            final MProgressMonitor mpm) {
        TableOptions opts = options;
        int viewHandlerType = opts.getViewHandlerType();
        // 0 means the default view
        if (viewHandlerType == 0) {
           // Type 0 in the options means the view is chosen from the import module's preference,
           // and if that is 0 too, from a sample of the records.
           viewHandlerType = getPreferredViewType(ms);
        }

        if (viewHandlerType == 0
                || !molNameDefaulted) {
            // sample representative records to initialize opts fields
            boolean[] has = scanSample(mpm);
            // When the sample is null (no documents), the view type and the name and field
            // defaults are left as they are.
            if (has != null) {
                boolean hasProp = has[0];

                if (viewHandlerType == 0) {
                    // A sample with properties gets the spreadsheet view, and one without gets the
                    // matrix view.
                    viewHandlerType = hasProp ? SPREADSHEET_VIEW : MATRIX_VIEW;
                }
                boolean hasNontrivialName = has[1];

                if (!molNameDefaulted && !opts.isMolNameShown()) {
                    opts.setMolNameShown(hasNontrivialName);
                    molNameDefaulted = true;
                }

                // Fields are turned on by default only for the spreadsheet view, and only once,
                // and only if not already shown.
                if (!fieldsDefaulted && !opts.getFieldsShown()) {
                    opts.setFieldsShown(viewHandlerType == SPREADSHEET_VIEW);
                    fieldsDefaulted = true;
                }
            }
        }

        // Font sizes are applied again on every update, so changes made in the options dialog take
        // effect.
        applyFieldFont(null, opts.getFieldFontSize());
        applyFieldFont("$MolName",
                       opts.getMolNameFontSize());
        applyFieldFont("$GenName",
                       opts.getGenNameFontSize());
        applyFieldFont("$SMILES",
                       opts.getSMILESFontSize());

        ViewHandler viewHandler = panel.getViewHandler();
        int maxSize = opts.getMaxSize();
        // The fetcher stops at the last record of the subset. For example, start 11 with maximum
        // size 50 ends at 60; a maximum size of 0 means no end.
        viewHandler.getRecordFetcher().setEndRecordIndex(
            (maxSize != 0) ? opts.getStartAt() + maxSize - 1 : Integer.MAX_VALUE);

        if (viewHandlerType == SPREADSHEET_VIEW) {
            applySpreadsheetLayout(panel, ms);
        } else if (viewHandlerType == MATRIX_VIEW) {
            applyMatrixLayout(panel, oldSize, ms);
        } else {
            // nothing to do
        }

        // The view handler is read again after the layout has been applied. The record listener is
        // removed before it is added, so repeated updates do not register it twice.
        viewHandler = panel.getViewHandler();
        RecordFetcher recordFetcher = viewHandler.getRecordFetcher();
        recordFetcher.removeListener(recordListener);
        recordFetcher.addListener(recordListener);

        CellFiller cellFiller = viewHandler.getCellFiller();
        cellFiller.setSDFColoring(sdfColoring);
        // Copies each display option into the cell filler, which applies them when the cells are
        // filled.
        cellFiller.setSingleCellLabelShown(opts.isSingleCellLabelShown());
        cellFiller.setMolNameShown(opts.isMolNameShown());
        cellFiller.setGenNameShown(opts.isGenNameShown());
        cellFiller.setSMILESShown(opts.isSMILESShown());
        cellFiller.setFieldsShown(opts.getFieldsShown());
        cellFiller.setSelectedFields(opts.getSelectedFields());
        updateCacheCapacity();

        // For importer sources, a separate thread reads the whole file to collect every field
        // name, using the same importer options.
        if (needsPropertyCount(ms)) {
            String importerOptions = null;
            if (ms.getDocSource() instanceof MolImporter) {
                MolImporter importer = (MolImporter) ms.getDocSource();
                importerOptions = importer.getOptions();
            }
            Thread propCountThread = new Thread(new PropertyCounter(panel.getFile(), importerOptions));
            propCountThread.start();
        }
    }


    /**
     * Tests whether the document source is a MolImporter reading neither
     * d2s nor pdf format.
     */
    private static boolean needsPropertyCount(MDocStorage ms) {
        // Only a MolImporter source can need counting, and d2s and pdf input never does.
        if (ms == null) {
            return false;
        }
        if (ms.getDocSource() instanceof MolImporter) {
            MolImporter mi = (MolImporter) ms.getDocSource();
            return !"d2s".equals(mi.getFormat()) && !"pdf".equals(mi.getFormat());
        }
        return false;
    }

    /**
     * Reads all documents of the file and updates the fields of the options.
     */
    private class PropertyCounter implements Runnable {
        /**
         * Reads the panel's file through its own importer, apart from the storage's source. With
         * no file, or when opening fails, run does nothing.
         */
        MDocSource counterSource = null;

        PropertyCounter(File file, String importerOptions) {
            if (file == null) {
                return;
            }

            try {
                counterSource = new MolImporter(file, importerOptions);
            } catch (IOException ex) {
                counterSource = null;
            }
        }

        @Override
        public void run() {
            if (counterSource == null) {
                return;
            }
            try {
                // Counting only matters while fields are shown; otherwise the source is closed
                // straight away.
                if (options == null || !options.getFieldsShown()) {
                    return;
                }
                MDocument doc;

                // Reads to the end of the file, and queues an update each time a document changes
                // the number of selected fields.
                while ((doc = counterSource.nextDoc()) != null) {
                    int fldNum = options.getSelectedFieldCount();
                    options.updateFields(doc);
                    if (fldNum != options.getSelectedFieldCount()) {
                        TableSupport.this.enqueueUpdate();
                    }
                }
            } catch (IOException ex) {
                // Silently ignore it
            } finally {
                try {
                    counterSource.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * When running, it displays the molecules in the {@link ViewHandler}.
     */
    private class UpdateTask implements Runnable {
        /**
         * True when the task should keep the current source and may keep the storage if the
         * options still match the last load.
         */
        private boolean reuseStorage;
        private String sourceLabel;
        private MDocSource source;

        /**
         * Constructs a task that uses the currently set document source.
         */
        public UpdateTask() {
            // Reuses whichever document source the storage holds when the task is created.
            this(true, getDocStorage().getDocSource(), null);
        }

        /**
         * Constructs a task instance that sets
         * the <code>source</code> as the current document source,
         * and displays its molecules.
         * @param source  the source set as the document source; can be
         *     null
         */
        public UpdateTask(MDocSource source, String sourceLabel) {
            this(false, source, sourceLabel);
        }

        private UpdateTask(boolean reuseStorage,
                           MDocSource source, String sourceLabel) {
            this.reuseStorage = reuseStorage;
            this.source = source;
            // A null label falls back to the sourceName set at the time the task is created, not
            // when it runs.
            this.sourceLabel = (sourceLabel != null)
                ? sourceLabel
                : TableSupport.this.sourceName;
        }

        @Override
        public void run() {
            try {
                execute();
            } finally {
                // Ends the hourglass started by start, startNow or enqueueUpdate, whatever execute
                // does.
                panel.endHourglass();
            }
        }

        private void execute() {
            MDocStorage ms = null;

            if (reuseStorage
                    && options.getStartAt() == TableSupport.this.lastStartAt
                    && options.getMaxSize() == TableSupport.this.lastMaxSize) {
                // The options are unchanged, so the current storage is reused.
                ms = getDocStorage();
            } else {
                try {
                    // An empty source gives a null storage, which leads to the empty display
                    // below.
                    if (loadSource(source)) {
                        ms = getDocStorage();
                    } else {
                        ms = null;
                    }
                } catch (final LicenseException ex) {
                    // Errors are shown on the event thread. A license error shows only its own
                    // message; other errors name the source unless its label is "unknown".
                    SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                panel.getErrorDisplay().error(ex.getMessage(), ex);
                            }
                        });
                } catch (final Exception ex) {
                    final StringBuffer errorBuf =
                            new StringBuffer("Error during molecule display: " + ex);

                    if (!"unknown".equals(sourceLabel)) {
                        errorBuf.append("\nCannot load structures from "
                                + sourceLabel + ".");
                    }

                    EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                panel.getErrorDisplay().error(errorBuf.toString(), ex);
                            }
                        });
                }
            }

            if (ms != null) {
                // Brackets showMolecules with its own hourglass call, and passes flag 1 so the
                // saved graphical settings are put back.
                panel.beginHourglass();
                try {
                    showMolecules(getDocStorage(), 1);
                } finally {
                    panel.endHourglass();
                }
            } else {
                // With no documents, the layout is built for one record and no storage.
                displayStorage(1, null, null);
            }
        }
    }

    /**
     * Returns the view type preferred by the import module of the source.
     */
    private int getPreferredViewType(MDocStorage ms) {
        // Returns 0, meaning no preference, unless the source is a MolImporter whose module asks
        // for a matrix or a spreadsheet.
        if (ms == null) {
            return 0;
        }

        MDocSource docSource = ms.getDocSource();
        if (docSource instanceof MolImporter) {
            MolImportModule mim = ((MolImporter) docSource).getMolImportModule();
            if (mim != null) {
                switch (mim.getPreferredView()) {
                case Default:
                    return 0;
                case Matrix:
                    return MATRIX_VIEW;
                case Spreadsheet:
                    return SPREADSHEET_VIEW;
                }
            }
        }

        return 0;
    }

    /**
     * Keeps the name and style of the current font and changes only the size; a field with no font
     * gets a plain Dialog font.
     */
    private void applyFieldFont(String fld, int size) {
        Font font = panel.getFieldFont(fld);
        final Font font2;
        if (font == null) {
            font2 = new Font("Dialog", Font.PLAIN, size);
        } else {
            font2 = new Font(font.getName(), font.getStyle(), size);
        }

        panel.setFieldFont(fld, font2);
    }

    /**
     * Initializes the view and grid properties of the panel to implement the
     * matrix layout.
     */
    private void applyMatrixLayout(ViewPanel panel, int oldSize,
                                   MDocStorage ms) {
        // Derives the grid from the record count. For example, 7 records with at most 5 columns
        // give 5 columns and 2 rows, since 7 / 5 = 1 and the remainder adds a row.
        int maxCols = options.getMaxCols();
        int maxRows = options.getMaxRows();


        // determine visible table sizes
        int colNum = ((oldSize < maxCols)
                      ? oldSize
                      : maxCols);
        int rowNum = oldSize / colNum;
        if (oldSize % colNum != 0) {
            rowNum++;
        }
        // Fewer rows than the maximum are shown only when the storage size is final, or when there
        // is no storage.
        int visibleRowNum = ((rowNum < maxRows)
                          && (ms == null
                              || ms.isSizeFinal()))
            ? rowNum
            : maxRows;
        int visibleColNum = ((colNum < maxCols)
                      ? colNum
                      : maxCols);

        // Prepare the Properties of the panel's ViewHandler.
        boolean showMolName = options.isMolNameShown();
        boolean showGenName = options.isGenNameShown();
        boolean showSMILES = options.isSMILESShown();

        boolean showSdf = options.getFieldsShown();
        int fldNum = (showSdf) ? options.getSelectedFields().length : 0;
        int sdfFontSize = options.getFieldFontSize();

        int molNameFontSize = options.getMolNameFontSize();
        int genNameFontSize = options.getGenNameFontSize();
        int smilesFontSize = options.getSMILESFontSize();

        int moleculePos = 0;
        // The record label is shown when the option asks for it or when there is more than one
        // record.
        boolean showMolLabel = options.isSingleCellLabelShown() || oldSize > 1;

        Properties props = new Properties();
        props.setProperty("viewhandler", "GridBagView");
        props.setProperty("rows", "0");
        props.setProperty("cols", colNum + "");
        props.setProperty("visiblecols", visibleColNum + "");
        props.setProperty("visiblerows", visibleRowNum + "");

        // The first number of the layout string is 2 plus the field count plus one for each shown
        // name or SMILES line; for example, 3 fields and the molecule name give 6.
        int propertyNum = 2 + fldNum;
        if (showMolName) {
            propertyNum++;
        }
        if (showGenName) {
            propertyNum++;
        }
        if (showSMILES) {
            propertyNum++;
        }

        // Each shown part takes the next row position. With a label, the molecule name and 3
        // fields, the string is ":6:1", then L at 0, M at 1, T at 2 and the fields T at 3 spanning
        // 3 rows.
        props.setProperty("layout",
                ":" + propertyNum + ":1"
                + (showMolLabel ? (":L:" + moleculePos++ + ":0:1:1:c:h:0:0")
                : "")
                + ":M:" + moleculePos++ + ":0:1:1:c:b:1:1"
                + (showMolName ? (":T:" + moleculePos++ + ":0:1:1:nw:h:0:0")
                               : "")
                + (showGenName ? (":T:" + moleculePos++ + ":0:1:1:nw:h:0:0")
                               : "")
                + (showSMILES ? (":T:" + moleculePos++ + ":0:1:1:nw:h:0:0")
                              : "")
                + (showSdf && fldNum != 0 ?
                    (":T:" + moleculePos++ + ":0:" + fldNum + ":1:nw:b:0:0")
                    : ""));

        // The parameter string lists the same parts in the same order: the label font, the
        // molecule cell size, then the font size of each text part.
        props.setProperty("param",
                 (showMolLabel ? ":L:10b" : "")
                 + ":M:" + cellSize.width + ":" + cellSize.height
                 + (showMolName ? (":T:" + molNameFontSize + ":10:r") : "")
                 + (showGenName ? (":T:" + genNameFontSize + ":10:r") : "")
                 + (showSMILES ? (":T:" + smilesFontSize + ":10:r") : "")
                 + (showSdf && fldNum != 0
                     ? (":T:" + sdfFontSize + ":10:r") : ""));

        panel.setProperties(props);

        // The storage listener is registered again for the storage being laid out, removed first
        // so it is not added twice.
        if (ms != null) {
            ms.removeListener(storageListener);
            ms.addListener(storageListener);
        }

        // The record fetcher gets two runnables: the first disables the options actions and the
        // second enables them again.
        panel.getViewHandler().getRecordFetcher().setPrereadListeners(
                new Runnable() {
                    @Override
                    public void run() {
                        setActionsEnabled(false);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        setActionsEnabled(true);
                    }
                });
    }

    /**
     * Initializes the view and grid properties of the panel to implement the
     * spreadsheet layout.
     */
    private void applySpreadsheetLayout(ViewPanel panel, MDocStorage ms) {
        final int rowHeight = options.getRowHeight();
        final int colWidth = options.getColumnWidth();

        Properties props = new Properties();

        StringBuffer configBuf =
            new StringBuffer("SpreadsheetView:#");

        final int mainMolFieldness = options.getMainMolFieldness();
        // A main molecule column is added when bit 2 of the main-molecule setting is set, or, when
        // the setting is 0, for a non-empty storage that has no document source.
        if ((mainMolFieldness & 2) != 0 ||
                (mainMolFieldness == 0 &&
                ms != null &&
                ms.getSize() != 0 &&
                ms.getDocSource() == null)) {
            // Config for main molecule requested or get default.
            configBuf.append(",M");
        }

        // True once the separator has been appended.
        boolean separatorAppended = false;

        // The ",|" separator goes in once, before the first text or field column. For example, the
        // molecule name and SMILES give "SpreadsheetView:#,M,|,T:$MolName,T:$SMILES".
        if (options.isMolNameShown()) {
            separatorAppended = appendSeparator(separatorAppended, configBuf);
            configBuf.append(",T:$MolName");
        }

        if (options.isGenNameShown()) {
            separatorAppended = appendSeparator(separatorAppended, configBuf);
            configBuf.append(",T:$GenName");
        }

        if (options.isSMILESShown()) {
            separatorAppended = appendSeparator(separatorAppended, configBuf);
            configBuf.append(",T:$SMILES");
        }

        MFieldAccessor accessor = getDocStorage().getFieldAccessor();
        // The storage's accessor is wrapped only once; later calls reuse the wrapper and only
        // switch the name and SMILES pseudo-fields on or off.
        if (!(accessor instanceof MFieldAccessorWrapper)) {
            accessor = new MFieldAccessorWrapper(accessor);
            getDocStorage().setFieldAccessor(accessor);
        }

        MFieldAccessorWrapper wrappedAccessor = (MFieldAccessorWrapper)accessor;
        wrappedAccessor.setMolNameEnabled(options.isMolNameShown());
        wrappedAccessor.setGenNameEnabled(options.isGenNameShown());
        wrappedAccessor.setSMILESEnabled(options.isSMILESShown());

        boolean hasFields = options.getFieldsShown();
        if (hasFields) {
            String[] fields = options.getSelectedFields();
            CellType[] fieldtypes = options.getSelectedFieldTypes();

            for (int i = 0; i < fields.length; i++) {
                separatorAppended = appendSeparator(separatorAppended, configBuf);
                String configPrefix = ",T:"; // text is default cell content.

                // Fields typed as MOLECULE become molecule columns, and every other field becomes
                // a text column; field names are escaped by EncodingUtil with mode 2.
                if (fieldtypes[i] == CellType.MOLECULE) {
                    configPrefix = ",M:"; // molecule as requested.
                }

                configBuf.append(configPrefix);
                configBuf.append(EncodingUtil.escape(fields[i], 2));
            }
        }

        props.setProperty("viewhandler", configBuf.toString());
        props.setProperty("rowheight", String.valueOf(rowHeight));
        props.setProperty("columnwidth", String.valueOf(colWidth));
        // The per-column widths come from the options as one string, beside the single default
        // width.
        props.setProperty("columnwidths",
                                      options.getColumnWidthsString());

        panel.setProperties(props);
    }

    /**
     * Appends the separator unless it has already been appended.
     */
    private boolean appendSeparator(boolean separatorAppended,
                                    StringBuffer configBuf) {
        // Whatever the input, the returned flag is true, so callers keep passing it back to stop a
        // second separator.
        if (!separatorAppended) {
            configBuf.append(",|");
            separatorAppended = true;
        }
        return separatorAppended;
    }

    /**
     * Fills the cells of the cached documents.
     */
    private void fillCachedDocuments(MDocStorage ms) {
        // Fills only the records the storage holds in its cache, using the size read before the
        // loop. A failed record is reported, and the loop moves on.
        int size = ms.getSize();
        int[] docIdxs = ms.getCachedDocIndices();
        // One progress dialog is shared by every record read in the loop.
        MDialogProgressMonitor mpm = new MDialogProgressMonitor(panel,
                "Reading input");
        for (int i = 0; i < docIdxs.length; i++) {
            int docIdx = docIdxs[i];
            MDocument mol = null;
            try {
                mol = ms.getMainDoc(docIdx, mpm);
            } catch (MDocStorage.RecordUnavailableException ex) {
                panel.getErrorDisplay().error("Cannot get non-existent record", ex);
            } catch (MDocStorage.CancellationException ex) {
                panel.getErrorDisplay().error("Cannot get record because operation was cancelled", ex);
            } catch (IOException ex) {
                panel.getErrorDisplay().error("Read error before " +
                    "getting molecule " + docIdx + ":\n" +
                    ex.getMessage(), ex);
            }

            if (mol != null) {
                fillCell(docIdx, mol, ms.getDocLabel(docIdx, mol), size);
            }
        }

        panel.requestFocus();
    }

    /**
     * Fills the specified cell; if the label is null, the label of the
     * storage is used.
     * @return false if there is no view handler
     */
    private boolean fillCellLabeled(int docIdx, MDocument mol, String label) {
        // Uses the handler's record count as the size, rather than the storage size used by the
        // other fill paths.
        boolean result = false;
        ViewHandler vh = panel.getViewHandler();
        if (vh != null) {
            int size = vh.getNumRecords();
            MDocStorage ms = vh.getStorage();
            fillCell(docIdx,
                     mol,
                     (label != null)
                         ? label
                         : ms.getDocLabel(docIdx, mol),
                     size);
            result = true;
        }

        return result;
    }

    /**
     * Invoked from various threads.
     */
    private void fillCell(int docIdx, MDocument mol, String label,
                          int storageSize) {
        // Does nothing without a view handler. A cell filler with no coloring gets this object's
        // coloring first.
        ViewHandler vh = panel.getViewHandler();
        if (vh != null) {
            CellFiller cellFiller = vh.getCellFiller();
            if (cellFiller.getSDFColoring() == null) {
                cellFiller.setSDFColoring(TableSupport.this.sdfColoring);
            }

            // The field count is compared before and after filling; if filling added fields while
            // fields are shown, a full update is queued.
            int fieldNum = options.getSelectedFieldCount();
            cellFiller.fillCellInViewApp(docIdx, mol, label, storageSize);

            if (options.getSelectedFieldCount() > fieldNum &&
                    options.getFieldsShown()) {
                TableSupport.this.enqueueUpdate();
            }
        }
    }

    /**
     * If there is no cache, then it sets the cache capacity according to the
     * options.
     */
    private void updateCacheCapacity() {
        // Acts only when the storage started without a cache. The capacity is then the maximum
        // size, or else three screens with at least 100; for example, 4 by 5 gives max(60, 100) =
        // 100.
        if (!noCache) {
            return;
        }

        MDocStorage storage = getDocStorage();
        if (options.getMaxSize() != 0) {
            storage.setCacheCapacity(options.getMaxSize());
        } else {
            storage.setCacheCapacity(
                    Math.max(3 * options.getMaxRows() * options.getMaxCols(),
                    100));
        }
    }
}
