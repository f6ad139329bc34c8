/*
 * Hands out the documents of a fixed array in order, returning null after the last one. Rewinding
 * resets the read index. The array's length is the exact count from the start, so the end counts
 * as already reached.
 */
package beldetia.marvin.io;

import beldetia.struc.MDocument;

/** A source of the documents of an array. */
public class ArrayMDocSource extends MDocSource {
    private final MDocument[] docs;
    private int pos;

    public ArrayMDocSource(MDocument[] docs) {
        this.docs = docs;
    }

    @Override
    public MDocument nextDoc() {
        return (pos < docs.length) ? docs[pos++] : null;
    }

    @Override
    public boolean isRewindable() {
        return true;
    }

    @Override
    public void rewind() {
        pos = 0;
    }

    @Override
    public int getRecordCountMax() {
        return docs.length;
    }

    @Override
    public boolean isEndReached() {
        return true;
    }
}
