package beldetia.marvin.view.swing;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JProgressBar;

/**
 * Reads the records a view shows from its storage, on the scheduler's thread, and hands them to
 * the view. The view is then updated on the event thread. Other work on the storage is queued
 * on the same scheduler, so it never runs while records are read.
 */
public class RecordFetcher {

    /**
     * Told after the records of a fetch were handed to the view.
     */
    public interface Listener {
        /**
         * Called on the scheduler's thread.
         * @param docs        the records read by the fetch
         * @param visibleDocs the view's documents in view now
         */
        void recordsRetrieved(MDocStorage storage, VisibleDocuments docs, VisibleDocuments visibleDocs);
    }

    private final MDocStorage storage;
    private final Runnable maxUpdater;
    private volatile JProgressBar progressBar;
    private final SequentialScheduler scheduler;
    private final int priority;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private volatile int endRecordIndex = Integer.MAX_VALUE;
    private volatile Object errorDisplay;
    private volatile Runnable beforePreread;
    private volatile Runnable afterPreread;

    /** The latest fetch request not served yet; null view if none. */
    private ViewHandler pendingView;
    private int pendingFirst;
    private int pendingLast;
    /** The records of the last fetch, which prereading reads ahead of. */
    private int lastFirst = 0;
    private int lastLast = -1;
    private boolean prereadQueued = false;

    /**
     * @param storage     the storage the records are read from
     * @param maxUpdater  run when reading has changed the storage's size
     * @param progressBar shows the progress of reading; can be null
     * @param scheduler   runs the reading
     * @param priority    the scheduler priority of fetching; prereading runs one lower
     */
    public RecordFetcher(MDocStorage storage, Runnable maxUpdater, JProgressBar progressBar,
            SequentialScheduler scheduler, int priority) {
        this.storage = storage;
        this.maxUpdater = maxUpdater;
        this.progressBar = progressBar;
        this.scheduler = scheduler;
        this.priority = priority;
    }

    public SequentialScheduler getScheduler() {
        return scheduler;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * @return the source record index (counted from the source's start) before which reading
     *     stops; Integer.MAX_VALUE means no end
     */
    public int getEndRecordIndex() {
        return endRecordIndex;
    }

    public void setEndRecordIndex(int end) {
        endRecordIndex = end;
    }

    public void setProgressBar(JProgressBar bar) {
        progressBar = bar;
    }

    /**
     * @param display the panel's {@link ViewPanel.ErrorDisplay} read errors are shown by;
     *     anything else prints them
     */
    public void setErrorDisplay(Object display) {
        errorDisplay = display;
    }

    /**
     * @param before run on the event thread before prereading
     * @param after  run on the event thread after prereading
     */
    public void setPrereadListeners(Runnable before, Runnable after) {
        beforePreread = before;
        afterPreread = after;
    }

    /**
     * Queues reading records first..last for the view. Requests queued before it are served
     * by the same fetch: only the latest one is read.
     */
    public void enqueueFetching(ViewHandler view, int first, int last) {
        boolean queue;
        synchronized (this) {
            queue = pendingView == null;
            pendingView = view;
            pendingFirst = first;
            pendingLast = last;
        }
        if (queue) {
            scheduler.invokeLater(this::fetchPending, priority, "fetch records");
        }
    }

    /**
     * Queues a task on the storage. The view's table is disabled while it runs.
     */
    public void enqueueAccess(Runnable task, int priority, String name, ViewHandler view) {
        scheduler.invokeLater(access(task, view), priority, name);
    }

    /**
     * Runs a task on the storage on the scheduler's thread and waits until it has finished. The
     * view's table is disabled while it runs.
     */
    public void enqueueAccessAndWait(Runnable task, ViewHandler view)
            throws InterruptedException, InvocationTargetException {
        scheduler.invokeAndWait(access(task, view));
    }

    /**
     * While the source has not ended, queues reading ahead of the last fetched records: one more
     * screen of records, as far as the cache holds them. The preread listeners run around it.
     */
    public void startPrereadIfNeeded() {
        synchronized (this) {
            if (prereadQueued || lastLast < lastFirst) {
                return;
            }
            prereadQueued = true;
        }
        scheduler.invokeLater(this::preread, priority - 1, "preread records");
    }

    private Runnable access(final Runnable task, final ViewHandler view) {
        return () -> {
            EventQueue.invokeLater(() -> view.setTableContentsEnabled(false));
            try {
                task.run();
            } finally {
                EventQueue.invokeLater(() -> view.setTableContentsEnabled(true));
            }
        };
    }

    private void fetchPending() {
        ViewHandler view;
        int first, last;
        synchronized (this) {
            view = pendingView;
            first = pendingFirst;
            last = pendingLast;
            pendingView = null;
            lastFirst = first;
            lastLast = last;
        }
        fetch(view, first, last);
    }

    /**
     * Reads the records, makes them the view's visible documents, hands each to the view, has
     * the view show them on the event thread and tells the listeners.
     */
    private void fetch(final ViewHandler view, int first, int last) {
        int size = storage.getSize();
        int stop = Math.min(last, endRecordIndex - storage.getOffset() - 1);
        List<MDocument> docs = new ArrayList<MDocument>();
        for (int i = first; i <= stop; i++) {
            try {
                docs.add(storage.getMainDoc(i));
            } catch (MDocStorage.RecordUnavailableException ex) {
                break;
            } catch (IOException ex) {
                showError("Cannot read record " + (storage.getOffset() + i + 1) + ":\n"
                    + ex.getMessage(), ex);
                break;
            }
            showProgress(i - first + 1, stop - first + 1);
        }
        VisibleDocuments fetched = new VisibleDocuments(first, docs.toArray(new MDocument[docs.size()]));
        view.setVisibleDocs(fetched);
        for (int k = 0; k < docs.size(); k++) {
            view.setValueAt(docs.get(k), first + k, null);
        }
        if (storage.getSize() != size) {
            maxUpdater.run();
        }
        final int row = view.rowFromRecordIndex(first);
        EventQueue.invokeLater(() -> view.updateVisibleCells(row));
        for (Listener l : listeners) {
            l.recordsRetrieved(storage, fetched, view.getVisibleDocs());
        }
    }

    private void preread() {
        int first, last;
        synchronized (this) {
            prereadQueued = false;
            first = lastFirst;
            last = lastLast;
        }
        int target = Math.min(2 * last - first + 1, first + storage.getCacheCapacity() - 1);
        target = Math.min(target, endRecordIndex - storage.getOffset() - 1);
        if (storage.getDocSource() == null || storage.isSizeFinal()
                || storage.getDocSourcePosition() > target) {
            return;
        }
        int size = storage.getSize();
        Runnable before = beforePreread;
        Runnable after = afterPreread;
        if (before != null) {
            EventQueue.invokeLater(before);
        }
        try {
            for (int i = storage.getDocSourcePosition(); i <= target; i++) {
                storage.getMainDoc(i);
            }
        } catch (MDocStorage.RecordUnavailableException ex) {
            // the source has ended
        } catch (IOException ex) {
            showError("Read error after record " + (storage.getOffset() + storage.getSize())
                + ":\n" + ex.getMessage(), ex);
        } finally {
            if (after != null) {
                EventQueue.invokeLater(after);
            }
        }
        if (storage.getSize() != size) {
            maxUpdater.run();
        }
    }

    private void showProgress(final int value, final int max) {
        final JProgressBar bar = progressBar;
        if (bar != null) {
            EventQueue.invokeLater(() -> {
                bar.setMaximum(max);
                bar.setValue(value);
            });
        }
    }

    /** Hands the error to the error display on the event thread, or prints it. */
    private void showError(final String message, final Throwable ex) {
        final Object display = errorDisplay;
        if (display instanceof ViewPanel.ErrorDisplay) {
            EventQueue.invokeLater(() -> ((ViewPanel.ErrorDisplay) display).error(message, ex));
        } else {
            System.err.println(message);
        }
    }
}
