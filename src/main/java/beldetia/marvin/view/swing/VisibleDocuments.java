package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * The documents of the records now in view: a run of records from a first record index.
 */
public class VisibleDocuments {
    private final int recordIndex;
    private final MDocument[] docs;

    /**
     * @param recordIndex the index of the first record
     * @param docs        the documents of the records from the first one on
     */
    public VisibleDocuments(int recordIndex, MDocument[] docs) {
        this.recordIndex = recordIndex;
        this.docs = docs;
    }

    /**
     * @return the index of the first record
     */
    public int getRecordIndex() {
        return recordIndex;
    }

    public int getNumDocuments() {
        return docs.length;
    }

    /**
     * @param i the record index (not counted from the first record)
     * @return the record's document, or null if the record is not in view
     */
    public synchronized MDocument getMainDocument(int i) {
        int k = i - recordIndex;
        return k >= 0 && k < docs.length ? docs[k] : null;
    }

    /**
     * Replaces the document of a record in view; records out of view are ignored.
     */
    public synchronized void store(int i, MDocument doc) {
        int k = i - recordIndex;
        if (k >= 0 && k < docs.length) {
            docs[k] = doc;
        }
    }
}
