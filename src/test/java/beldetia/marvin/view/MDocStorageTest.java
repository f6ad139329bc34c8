/*
 * Checks MDocStorage against a fake source of twelve rewindable records. The source reads only
 * when a document is asked for and skips a starting offset. Listener events come in order, and a
 * guessed size is corrected and made final when the source ends. Eviction keeps a fixed record,
 * and an evicted record is read again through a rewind. Set numbers given before a document loads
 * are stored and applied when it does.
 */
package beldetia.marvin.view;

import static org.junit.Assert.*;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MDocStorageTest {

    /** Twelve records named "m1".."m12", counting the reads. */
    static class SdSource extends MDocSource {
        /**
         * pos is the number of records given out since the last rewind; reads counts every record
         * produced.
         */
        int pos, reads;

        @Override
        public MDocument nextDoc() {
            // After the twelfth record the source returns null as its end, and this is not counted
            // as a read.
            if (pos == 12) {
                return null;
            }
            reads++;
            Molecule m = new Molecule();
            m.setName("m" + ++pos);
            m.add(new MolAtom("C", pos, 0, 0));
            return new MDocument(m);
        }

        @Override
        public boolean isRewindable() {
            return true;
        }

        @Override
        public void rewind() {
            pos = 0;
        }
    }

    private static String name(MDocument d) {
        return d.getMainMoleculeGraph().getName();
    }

    @Test
    public void readsLazilyGrowsAndFinalisesSize() throws IOException {
        MDocStorage st = new MDocStorage(100);
        final List<String> events = new ArrayList<String>();
        st.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage s, MDocument doc, int index) {
                events.add("doc" + index);
            }

            public void storageSizeChanged(MDocStorage s, int prev, int size) {
                events.add(prev + ">" + size);
            }

            public void storageSizeFinalized(MDocStorage s) {
                events.add("final");
            }
        });
        SdSource src = new SdSource();
        // Records are skipped up to offset 2, but nothing is read yet, as the next assertion
        // shows.
        st.setDocSource(src, 2, 0);
        assertEquals(0, src.reads);
        assertFalse(st.isSizeFinal());

        // Index 1 after skipping two records is the fourth record, m4. Reaching it means reading
        // m1 to m4, so reads is 4 while the storage holds 2 documents.
        assertEquals("m4", name(st.getMainDoc(1)));
        assertEquals(4, src.reads);
        assertEquals(2, st.getSize());
        assertEquals(2, st.getDocSourcePosition());
        // The label is the record's number in the source, 4, not its storage index.
        assertEquals("4", st.getDocLabel(1, null));
        // Each document produced is followed by a size change of one.
        assertEquals("[doc0, 0>1, doc1, 1>2]", events.toString());

        st.setSize(30); // a guess while the source is open
        try {
            // Index 10 needs a twelfth record after the offset, but only ten exist. The read hits
            // the end, fixes the size at 10, and sends 30>10 and then final.
            st.getMainDoc(10);
            fail();
        } catch (MDocStorage.RecordUnavailableException ex) {
            // past the end: only 10 records after the offset
        }
        assertTrue(st.isSizeFinal());
        assertEquals(10, st.getSize());
        assertTrue(events.toString().endsWith("doc9, 30>10, final]"));
        assertEquals(2, st.getMaxDimCached());
    }

    @Test
    public void cancelledReadAndEviction() throws IOException {
        // With 3, at most three records that are not fixed stay cached, as the eviction below
        // shows.
        MDocStorage st = new MDocStorage(3);
        SdSource src = new SdSource();
        st.setDocSource(src, 0, 0);
        // The monitor reports cancelled from the start, so the read stops with a
        // CancellationException before reading anything.
        MProgressMonitor cancelled = new MProgressMonitor() {
            public boolean isCanceled() {
                return true;
            }

            public void setMaximum(int max) {
            }

            public void setProgress(int progress) {
            }

            public void setNote(String note) {
            }

            public void close() {
            }
        };
        try {
            st.getMainDoc(0, cancelled);
            fail();
        } catch (MDocStorage.CancellationException ex) {
            assertEquals(0, src.reads);
        }

        st.getMainDoc(0);
        st.setFixed(0);
        // Reading up to index 5 evicts records 1 and 2, keeping fixed record 0 and the three
        // newest.
        st.getMainDoc(5);
        // the fixed record stays, the oldest other ones go
        assertArrayEquals(new int[] {0, 3, 4, 5}, st.getCachedDocIndices());
        assertEquals("m2", name(st.getMainDoc(1))); // read again after a rewind
        // Six reads reached m6. Record 1 was evicted, so the source rewinds and reads m1 and m2
        // again: 6 + 2 = 8.
        assertEquals(8, src.reads);
    }

    @Test
    public void setNumbersKeptUntilTheDocumentLoads() {
        MDocStorage st = new MDocStorage(0);
        st.setSize(3);
        st.setL(2, 0, "id");
        // With a null molecule, the set numbers are only stored for record 2: atom 1 goes to set
        // 3, all bonds to set 1, and the bond between atoms 2 and 1 to set 4.
        st.setAtomSetSeq(2, null, 1, 3);
        st.setBondSetSeqAll(2, null, 1);
        st.setBondSetSeq(2, null, 2, 1, 4);

        Molecule m = new Molecule();
        for (int i = 0; i < 3; i++) {
            m.add(new MolAtom("C", i, 0, 0));
        }
        m.add(new MolBond(m.getAtom(0), m.getAtom(1), 1));
        m.add(new MolBond(m.getAtom(1), m.getAtom(2), 1));
        // Applying the stored numbers for index 1 changes nothing, because they belong to record
        // 2.
        st.doSetSetSeqs(new Molecule[] {m}, 1, null);
        assertEquals(0, m.getAtom(1).getSetSeq());

        st.doSetSetSeqs(new Molecule[] {m}, 2, null);
        assertEquals(3, m.getAtom(1).getSetSeq());
        // Atoms without a stored number keep set 0.
        assertEquals(0, m.getAtom(0).getSetSeq());
        assertEquals(1, m.getBond(0).getSetSeq());
        assertEquals(4, m.getBond(1).getSetSeq());
        assertEquals("id", st.getL(2, 0));

        st.setSize(2); // the record is dropped with its data
        assertNull(st.getL(2, 0));
    }
}
