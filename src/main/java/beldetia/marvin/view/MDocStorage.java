package beldetia.marvin.view;

import beldetia.common.util.MProgressMonitor;
import beldetia.core.util.BondTable;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The records of a view, by index. Documents come from an optional document source, read lazily
 * as they are asked for, or are stored directly. Documents that can be read again from the
 * source are kept in a cache of limited capacity; the others (no source, or records fixed with
 * {@link #setFixed(int)}) are always kept. Besides the documents, the storage keeps per record
 * what the view sets before or after the document is loaded: labels, texts, selected atoms, set
 * numbers, painter, centre and ID colours. Methods taking a field keep the record's main
 * molecule only: the views pass null.
 * <p>
 * The methods lock the storage. Listeners are told after the lock is released, unless the
 * caller holds it.
 */
public class MDocStorage {

    /**
     * Thrown when a record does not exist: past the end of the source or the size.
     */
    public static class RecordUnavailableException extends IOException {
        public RecordUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a read is cancelled through its progress monitor.
     */
    public static class CancellationException extends IOException {
        public CancellationException(String message) {
            super(message);
        }
    }

    /**
     * Told about documents read from the source and about size changes.
     */
    public interface Listener {
        /** A document was read from the source into record index. */
        void docProduced(MDocStorage storage, MDocument doc, int index);

        void storageSizeChanged(MDocStorage storage, int prevSize, int newSize);

        /** The source has ended, so the size will not change by reading. */
        void storageSizeFinalized(MDocStorage storage);
    }

    /** What the storage keeps about a record besides the document. */
    private static class RecordData {
        final Map<Integer, String> labels = new HashMap<Integer, String>();
        final Map<Integer, String> texts = new HashMap<Integer, String>();
        final Set<Integer> enabledTexts = new HashSet<Integer>();
        int[] selectedAtoms;
        final Map<Integer, Integer> atomSetSeqs = new LinkedHashMap<Integer, Integer>();
        /** Keyed by atom1 << 32 | atom2. */
        final Map<Long, Integer> bondSetSeqs = new LinkedHashMap<Long, Integer>();
        Integer bondSetSeqAll;
        MolPainter painter;
        DPoint3 center;
        int idBackground;
        int idForeground;
    }

    private int size = 0;
    private int cacheCapacity;
    /** Documents by record index, least recently used first. */
    private final LinkedHashMap<Integer, MDocument> cache =
        new LinkedHashMap<Integer, MDocument>(16, 0.75f, true);
    private final Set<Integer> fixed = new HashSet<Integer>();
    private final Map<Integer, RecordData> recordData = new HashMap<Integer, RecordData>();

    private MDocSource docSource;
    private int offset;
    private int maxSize;
    /** Index of the next record the source gives. */
    private int position;
    /** A rewindable source given again may have been read before: it is rewound first. */
    private boolean mustRewind;
    /** How many of the records before the offset have been skipped. */
    private int skipped;
    private boolean endReached = true;
    /** The number of records the source gives, known once it has ended. */
    private int recordCount;

    private MFieldAccessor fieldAccessor;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /** Listener calls waiting for the lock to be released. */
    private final List<Runnable> pendingEvents = new ArrayList<Runnable>();

    /**
     * @param cacheCapacity the number of documents read from a source that are kept
     */
    public MDocStorage(int cacheCapacity) {
        this.cacheCapacity = cacheCapacity;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public synchronized int getSize() {
        return size;
    }

    /**
     * Sets the number of records. Records past the new size are dropped with their data.
     */
    public void setSize(int newSize) {
        synchronized (this) {
            resize(newSize);
        }
        fireEvents();
    }

    /**
     * @return true if reading cannot change the size any more: there is no source, or it has
     *     ended
     */
    public synchronized boolean isSizeFinal() {
        return endReached;
    }

    /**
     * Sets the source the records are read from, lazily. The cache is emptied; the size is
     * left to the caller.
     * @param source  the source, or null
     * @param offset  the source record shown as record 0
     * @param maxSize the most records read; 0 means no limit
     */
    public synchronized void setDocSource(MDocSource source, int offset, int maxSize) {
        this.docSource = source;
        this.offset = offset;
        this.maxSize = maxSize;
        position = 0;
        skipped = 0;
        mustRewind = source != null && source.isRewindable();
        endReached = source == null;
        cache.clear();
        fixed.clear();
    }

    public synchronized MDocSource getDocSource() {
        return docSource;
    }

    public synchronized int getOffset() {
        return offset;
    }

    /**
     * @return the number of records read from the source so far
     */
    public synchronized int getDocSourcePosition() {
        return position;
    }

    /**
     * @return true if every record can be reached again: there is no source, or it can be
     *     rewound
     */
    public synchronized boolean isRewindable() {
        return docSource == null || docSource.isRewindable();
    }

    public synchronized int getCacheCapacity() {
        return cacheCapacity;
    }

    public synchronized void setCacheCapacity(int capacity) {
        cacheCapacity = capacity;
        trimCache();
    }

    /**
     * Returns the document of a record if it is stored; nothing is read.
     */
    public synchronized MDocument getCachedDoc(int i, Object field) {
        return cache.get(i);
    }

    /**
     * @return the indices of the stored documents, in increasing order
     */
    public synchronized int[] getCachedDocIndices() {
        int[] a = new int[cache.size()];
        int k = 0;
        for (Integer i : cache.keySet()) {
            a[k++] = i;
        }
        Arrays.sort(a);
        return a;
    }

    /**
     * @return the highest coordinate dimension of the stored documents, 0 if there are none
     */
    public synchronized int getMaxDimCached() {
        int dim = 0;
        for (MDocument doc : cache.values()) {
            Molecule m = doc.getMainMoleculeGraph();
            if (m != null) {
                dim = Math.max(dim, m.getDim());
            }
        }
        return dim;
    }

    public MDocument getMainDoc(int i) throws IOException {
        return getMainDoc(i, null);
    }

    /**
     * Returns the document of a record, reading the source as far as needed. Without a source,
     * a record inside the size that holds no document gives null.
     * @param monitor shows the progress of reading from the source; can be null. The storage
     *     closes it when the read ends.
     * @throws RecordUnavailableException if the record is past the end
     * @throws CancellationException if the monitor was cancelled
     * @throws IOException on a read error, or if the record is gone and the source cannot be
     *     rewound
     */
    public MDocument getMainDoc(int i, MProgressMonitor monitor) throws IOException {
        try {
            synchronized (this) {
                return readMainDoc(i, monitor);
            }
        } finally {
            fireEvents();
        }
    }

    private MDocument readMainDoc(int i, MProgressMonitor monitor) throws IOException {
        MDocument doc = cache.get(i);
        if (doc != null) {
            return doc;
        }
        if (i < 0 || (docSource == null || endReached) && i >= size || maxSize != 0 && i >= maxSize) {
            throw new RecordUnavailableException("No record " + (offset + i + 1));
        }
        if (docSource == null || endReached && i >= recordCount) {
            // a record inside the size that the source did not give
            return null;
        }
        if (i < position || mustRewind) {
            if (!docSource.isRewindable()) {
                throw new IOException("Record " + (offset + i + 1)
                    + " is no longer cached, and the source cannot be rewound");
            }
            docSource.rewind();
            mustRewind = false;
            position = 0;
            skipped = 0;
        }
        try {
            if (monitor != null) {
                monitor.setMaximum(offset - skipped + i + 1 - position);
                monitor.setNote("Reading record " + (offset + i + 1));
            }
            int done = 0;
            while (skipped < offset) {
                checkCanceled(monitor, done++);
                if (docSource.nextDoc() == null) {
                    sourceEnded();
                    throw new RecordUnavailableException("The source has fewer than "
                        + offset + " records");
                }
                skipped++;
            }
            while (position <= i) {
                checkCanceled(monitor, done++);
                MDocument d = docSource.nextDoc();
                if (d == null) {
                    sourceEnded();
                    throw new RecordUnavailableException("No record " + (offset + i + 1));
                }
                doc = produced(d);
            }
            return doc;
        } finally {
            if (monitor != null) {
                monitor.close();
            }
        }
    }

    private static void checkCanceled(MProgressMonitor monitor, int progress)
            throws CancellationException {
        if (monitor != null) {
            if (monitor.isCanceled()) {
                throw new CancellationException("Reading cancelled");
            }
            monitor.setProgress(progress);
        }
    }

    /**
     * Stores a document read from the source at the current position.
     * @return the record's document: the one read, or the one kept if the record was stored
     */
    private MDocument produced(final MDocument doc) {
        final int index = position++;
        MDocument kept = cache.get(index);
        if (kept == null) {
            kept = doc;
            cache.put(index, doc);
            pendingEvents.add(() -> {
                for (Listener l : listeners) {
                    l.docProduced(this, doc, index);
                }
            });
        }
        if (position > size) {
            resize(position);
        }
        if (maxSize != 0 && position >= maxSize) {
            sourceEnded();
        }
        trimCache();
        return kept;
    }

    /** The source has no more records: the size becomes what has been read. */
    private void sourceEnded() {
        resize(position);
        if (!endReached) {
            endReached = true;
            recordCount = position;
            pendingEvents.add(() -> {
                for (Listener l : listeners) {
                    l.storageSizeFinalized(this);
                }
            });
        }
    }

    /**
     * Stores the document of a record; storing past the end grows the size.
     */
    public void storeMainDoc(MDocument doc, int i) {
        synchronized (this) {
            cache.put(i, doc);
            if (i >= size) {
                resize(i + 1);
            }
            trimCache();
        }
        fireEvents();
    }

    /**
     * Keeps the record's document in the cache: it was changed elsewhere and cannot be read
     * again from the source.
     */
    public synchronized void setFixed(int i) {
        fixed.add(i);
    }

    /**
     * @return the record's label: its 1-based number counted from the source's start
     */
    public synchronized String getDocLabel(int i, MDocument doc) {
        return String.valueOf(offset + i + 1);
    }

    /**
     * @return GUI settings the source carried; sources carry none, so it is empty
     */
    public MPropertyContainer getGlobalGUIProperties() {
        return new MPropertyContainer();
    }

    public synchronized MFieldAccessor getFieldAccessor() {
        if (fieldAccessor == null) {
            fieldAccessor = new MFieldAccessor();
        }
        return fieldAccessor;
    }

    public synchronized void setFieldAccessor(MFieldAccessor accessor) {
        fieldAccessor = accessor;
    }

    public synchronized String getL(int record, int slot) {
        RecordData d = data(record, false);
        return d != null ? d.labels.get(slot) : null;
    }

    public synchronized void setL(int record, int slot, String label) {
        data(record, true).labels.put(slot, label);
    }

    public synchronized String getT(int record, int slot) {
        RecordData d = data(record, false);
        return d != null ? d.texts.get(slot) : null;
    }

    public synchronized void setT(int record, int slot, String text) {
        data(record, true).texts.put(slot, text);
    }

    /**
     * @return false unless the text slot has been enabled
     */
    public synchronized boolean isEnabledT(int record, int slot) {
        RecordData d = data(record, false);
        return d != null && d.enabledTexts.contains(slot);
    }

    public synchronized void setEnabledT(int record, int slot, boolean enabled) {
        if (enabled) {
            data(record, true).enabledTexts.add(slot);
        } else {
            RecordData d = data(record, false);
            if (d != null) {
                d.enabledTexts.remove(slot);
            }
        }
    }

    /**
     * @return the atoms to select when the document loads, or null
     */
    public synchronized int[] getSelectedAtoms(int record, Object field) {
        RecordData d = data(record, false);
        return d != null ? d.selectedAtoms : null;
    }

    public synchronized void setSelectedAtoms(int record, Object field, int[] atoms) {
        data(record, true).selectedAtoms = atoms;
    }

    /**
     * Keeps an atom's set number until the document loads ({@link #doSetSetSeqs}).
     */
    public synchronized void setAtomSetSeq(int record, Object field, int atom, int seq) {
        data(record, true).atomSetSeqs.put(atom, seq);
    }

    /**
     * Keeps the set number of the bond between two atoms until the document loads.
     */
    public synchronized void setBondSetSeq(int record, Object field, int atom1, int atom2, int seq) {
        long key = ((long) Math.min(atom1, atom2) << 32) | Math.max(atom1, atom2);
        data(record, true).bondSetSeqs.put(key, seq);
    }

    /**
     * Keeps a set number for every bond until the document loads. Earlier numbers of single
     * bonds are dropped.
     */
    public synchronized void setBondSetSeqAll(int record, Object field, int seq) {
        RecordData d = data(record, true);
        d.bondSetSeqAll = seq;
        d.bondSetSeqs.clear();
    }

    /**
     * Applies the set numbers kept for the record to the molecules: atoms by index, bonds by
     * their atoms; indices a molecule does not have are skipped. The numbers stay kept, so a
     * document read again gets them too.
     */
    public synchronized void doSetSetSeqs(Molecule[] molecules, int record, Object field) {
        RecordData d = data(record, false);
        if (d == null) {
            return;
        }
        for (Molecule m : molecules) {
            for (Map.Entry<Integer, Integer> e : d.atomSetSeqs.entrySet()) {
                int atom = e.getKey();
                if (atom >= 0 && atom < m.getAtomCount()) {
                    MolAtom a = m.getAtom(atom);
                    a.setSetSeq(e.getValue());
                }
            }
            if (d.bondSetSeqAll != null) {
                for (int b = 0; b < m.getBondCount(); b++) {
                    m.getBond(b).setSetSeq(d.bondSetSeqAll);
                }
            }
            if (!d.bondSetSeqs.isEmpty()) {
                BondTable bt = m.getBondTable();
                for (Map.Entry<Long, Integer> e : d.bondSetSeqs.entrySet()) {
                    int a1 = (int) (e.getKey() >>> 32);
                    int a2 = (int) e.getKey().longValue();
                    int b = a1 < m.getAtomCount() && a2 < m.getAtomCount() ? bt.getBondIndex(a1, a2) : -1;
                    if (b >= 0) {
                        m.getBond(b).setSetSeq(e.getValue());
                    }
                }
            }
        }
    }

    public synchronized MolPainter getMolPainter(int record, Object field) {
        RecordData d = data(record, false);
        return d != null ? d.painter : null;
    }

    public synchronized void setMolPainter(int record, Object field, MolPainter painter) {
        data(record, true).painter = painter;
    }

    public synchronized DPoint3 getMolCenter(int record, Object field) {
        RecordData d = data(record, false);
        return d != null ? d.center : null;
    }

    public synchronized void setMolCenter(int record, Object field, DPoint3 center) {
        data(record, true).center = center;
    }

    /**
     * @return the background colour (RGBA) of the record's ID label, 0 for none
     */
    public synchronized int getIDBackgroundRGBA(int record) {
        RecordData d = data(record, false);
        return d != null ? d.idBackground : 0;
    }

    public synchronized void setIDBackgroundRGBA(int record, int rgba) {
        data(record, true).idBackground = rgba;
    }

    /**
     * @return the foreground colour (RGBA) of the record's ID label, 0 for none
     */
    public synchronized int getIDForegroundRGBA(int record) {
        RecordData d = data(record, false);
        return d != null ? d.idForeground : 0;
    }

    public synchronized void setIDForegroundRGBA(int record, int rgba) {
        data(record, true).idForeground = rgba;
    }

    private RecordData data(int record, boolean create) {
        RecordData d = recordData.get(record);
        if (d == null && create) {
            d = new RecordData();
            recordData.put(record, d);
        }
        return d;
    }

    /** Changes the size, dropping what lies past a smaller one. */
    private void resize(final int newSize) {
        final int prevSize = size;
        if (newSize == prevSize) {
            return;
        }
        size = newSize;
        if (newSize < prevSize) {
            cache.keySet().removeIf(i -> i >= newSize);
            fixed.removeIf(i -> i >= newSize);
            recordData.keySet().removeIf(i -> i >= newSize);
        }
        pendingEvents.add(() -> {
            for (Listener l : listeners) {
                l.storageSizeChanged(this, prevSize, newSize);
            }
        });
    }

    /**
     * Drops the least recently used documents over the capacity. Only documents that can be
     * read again are dropped and counted: none without a source, and no fixed ones.
     */
    private void trimCache() {
        if (docSource == null) {
            return;
        }
        int excess = cache.size() - cacheCapacity;
        for (Integer i : fixed) {
            if (cache.containsKey(i)) {
                excess--;
            }
        }
        for (Iterator<Integer> it = cache.keySet().iterator(); excess > 0 && it.hasNext();) {
            if (!fixed.contains(it.next())) {
                it.remove();
                excess--;
            }
        }
    }

    private void fireEvents() {
        List<Runnable> events;
        synchronized (this) {
            if (pendingEvents.isEmpty()) {
                return;
            }
            events = new ArrayList<Runnable>(pendingEvents);
            pendingEvents.clear();
        }
        for (Runnable r : events) {
            r.run();
        }
    }
}
