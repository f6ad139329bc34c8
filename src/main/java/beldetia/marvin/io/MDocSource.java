package beldetia.marvin.io;

import beldetia.struc.MDocument;
import java.io.IOException;

/** A source of documents read one after the other. */
public abstract class MDocSource {

    /** The next document, null at the end. */
    public abstract MDocument nextDoc() throws IOException;

    public boolean isRewindable() {
        return false;
    }

    /** Starts reading again from the first document. */
    public void rewind() throws IOException {
        throw new IOException("The source cannot be rewound");
    }

    /** The number of documents once the end is reached, Integer.MAX_VALUE until then. */
    public int getRecordCountMax() {
        return Integer.MAX_VALUE;
    }

    /** True once the end was reached, so getRecordCountMax() is the count. */
    public boolean isEndReached() {
        return false;
    }

    public void close() throws IOException {
    }
}
