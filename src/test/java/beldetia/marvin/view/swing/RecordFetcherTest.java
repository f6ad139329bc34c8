/*
 * Checks that a record fetcher reads a requested range of records from storage on the scheduler
 * thread and hands them to a grid view. Twelve molecules named m1 to m12 back the storage, and the
 * view is subclassed only to record what it receives. The scheduler is held by a gate so that a
 * second request can replace the first before either is served. The test then checks the values
 * handed over, the row shown, the listener's report, the visible documents and the storage size,
 * which the end index caps.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.*;

import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.modules.GridBagView;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RecordFetcherTest {

    /**
     * Each record is labelled by its main molecule's name, m1 for record 0 up to m12 for record
     * 11.
     */
    private static String name(MDocument d) {
        return d.getMainMoleculeGraph().getName();
    }

    @Test
    public void handsTheLatestRequestedRecordsToTheView() throws Exception {
        MDocument[] docs = new MDocument[12];
        for (int i = 0; i < docs.length; i++) {
            Molecule m = new Molecule();
            m.setName("m" + (i + 1));
            docs[i] = new MDocument(m);
        }
        MDocStorage storage = new MDocStorage(20);
        storage.setDocSource(new ArrayMDocSource(docs), 0, 0);
        SequentialScheduler scheduler = new SequentialScheduler();

        final Map<Integer, String> handed = new TreeMap<Integer, String>();
        final int[] row = {-1};
        final CountDownLatch shown = new CountDownLatch(1);
        // the real view; only what the fetcher calls is watched
        GridBagView view = new GridBagView("GridBagView", null, scheduler, 5) {
            @Override
            protected void setValueAt(Object value, int record, String field) {
                handed.put(record, name((MDocument) value));
            }

            @Override
            public void updateVisibleCells(int r) {
                row[0] = r;
                shown.countDown();
            }

            @Override
            public int rowFromRecordIndex(int record) {
                return record / 4;
            }
        };
        final boolean[] maxUpdated = new boolean[1];
        // The first callback only sets a flag, checked at the end, that the fetcher reported a new
        // maximum.
        RecordFetcher fetcher = new RecordFetcher(storage, () -> maxUpdated[0] = true, null, scheduler, 5);
        // With end index 10, the request for 8 to 11 yields only records 8 and 9, and the storage
        // ends with 10 records.
        fetcher.setEndRecordIndex(10);
        final List<String> retrieved = new ArrayList<String>();
        // Records each visible block as "start+count". A single "8+2" entry shows that only the
        // replacing request was served.
        fetcher.addListener((st, got, visible) ->
            retrieved.add(visible.getRecordIndex() + "+" + visible.getNumDocuments()));

        final CountDownLatch gate = new CountDownLatch(1);
        // Both requests are queued while this gate task blocks the scheduler, so neither runs
        // before the second arrives.
        scheduler.invokeLater(() -> {
            try {
                gate.await();
            } catch (InterruptedException ex) {
            }
        }, 0, "gate");
        fetcher.enqueueFetching(view, 0, 3);
        fetcher.enqueueFetching(view, 8, 11); // replaces the request not served yet
        gate.countDown();
        // The timeout turns a fetch that never reaches the view into a failure instead of a hang.
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        scheduler.waitForAll();

        // records 10 and 11 lie past the end index
        assertEquals("{8=m9, 9=m10}", handed.toString());
        assertEquals(2, row[0]);
        assertEquals("[8+2]", retrieved.toString());
        VisibleDocuments visible = view.getVisibleDocs();
        assertEquals("m10", name(visible.getMainDocument(9)));
        // Record 7 lies outside the served range of 8 to 9, so no document is visible for it.
        assertNull(visible.getMainDocument(7));
        assertTrue(maxUpdated[0]);
        assertEquals(10, storage.getSize());
    }
}
