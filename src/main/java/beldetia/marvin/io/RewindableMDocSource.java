package beldetia.marvin.io;

import beldetia.struc.MDocument;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Wraps a source that cannot be rewound, keeping what it read so it can be read again. */
public class RewindableMDocSource extends MDocSource {
    private final MDocSource source;
    private final List<MDocument> read;
    private int pos;

    /** capacity: the initial size of the list of documents kept. */
    public RewindableMDocSource(MDocSource source, int capacity) {
        this.source = source;
        this.read = new ArrayList<MDocument>(capacity);
    }

    @Override
    public MDocument nextDoc() throws IOException {
        if (pos < read.size()) {
            return read.get(pos++);
        }
        MDocument doc = source.nextDoc();
        if (doc != null) {
            read.add(doc);
            pos++;
        }
        return doc;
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
        return source.getRecordCountMax();
    }

    @Override
    public boolean isEndReached() {
        return source.isEndReached();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
