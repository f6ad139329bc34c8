package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads molfiles, SD files and SMILES (one per line) document by document. Without a given
 * format, text whose fourth line is a counts line is an SD file ("mol" for a single record
 * without "$$$$"), other text SMILES.
 */
public class MolImporter extends MDocSource {
    private static final int PEEK = 1 << 16;
    private final BufferedReader reader;
    private final String options;
    private final MolImportModule module = new MolImportModule();
    private String format;
    private IOException failure;
    private int count;
    private boolean end;
    /** The file's length in bytes (0 for text) and the characters read so far. */
    private long length;
    private long consumed;

    /** options: "format" or "format:options" naming the format, else null (content decides). */
    public MolImporter(File file, String options) throws IOException {
        this(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), formatIn(options), options);
        if (failure != null) {
            reader.close();
            throw failure;
        }
        length = file.length();
    }

    private MolImporter(Reader in, String format, String options) {
        this.reader = new BufferedReader(in, PEEK);
        this.options = options;
        try {
            this.format = (format != null) ? format.toLowerCase(Locale.ROOT) : recognise(reader);
            if (MFileFormatUtil.findFormats(this.format, 0, 0).length == 0) {
                failure = new IOException("Unknown format: " + format);
            }
        } catch (IOException e) {
            failure = e;
        }
    }

    private static String formatIn(String options) {
        if (options == null) {
            return null;
        }
        String name = MFileFormatUtil.splitFormatAndOptions(options)[0];
        return (MFileFormatUtil.findFormats(name, 0, 0).length != 0) ? name : null;
    }

    private static String recognise(BufferedReader r) throws IOException {
        r.mark(PEEK);
        char[] buf = new char[PEEK];
        int n = 0;
        for (int k; n < PEEK && (k = r.read(buf, n, PEEK - n)) > 0; n += k) {
        }
        r.reset();
        String head = new String(buf, 0, n);
        String[] lines = head.split("\r?\n", 5);
        if (lines.length >= 4 && (lines[3].matches("[ \\d]{2}\\d[ \\d]{2}\\d.*") || lines[3].contains("V2000"))) {
            return head.contains("$$$$") ? "sdf" : "mol";
        }
        return "smiles";
    }

    /** The next molecule, null at the end; IOException for a record that cannot be read. */
    @Override
    public MDocument nextDoc() throws IOException {
        if (failure != null) {
            throw failure;
        }
        if (end) {
            return null;
        }
        String record = "smiles".equals(format) ? nextLine() : nextRecord();
        if (record == null) {
            end = true;
            return null;
        }
        count++;
        return new MDocument(Molecule.fromFormat(record, format));
    }

    private String nextLine() throws IOException {
        String line;
        while ((line = readLine()) != null && line.trim().length() == 0) {
        }
        return line;
    }

    /** The lines up to "$$$$" or the end; null when they are all blank. */
    private String nextRecord() throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean blank = true;
        String line;
        while ((line = readLine()) != null && !line.startsWith("$$$$")) {
            sb.append(line).append('\n');
            blank &= line.trim().length() == 0;
        }
        return blank ? null : sb.toString();
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        consumed += (line != null) ? line.length() + 1 : 0;
        return line;
    }

    /**
     * The count once the end is reached. Before it, the count the records read so far let expect
     * from the file's length, at least one more than read (a view offers the next record and
     * reading it refines the estimate).
     */
    @Override
    public int getRecordCountMax() {
        if (end) {
            return count;
        }
        long estimate = (consumed == 0) ? 0 : (count * length + consumed - 1) / consumed;
        return (int) Math.min(Math.max(estimate, count + 1), Integer.MAX_VALUE / 2);
    }

    @Override
    public boolean isEndReached() {
        return end;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /** The format read: "mol", "sdf" or "smiles". */
    public String getFormat() {
        return format;
    }

    public String getOptions() {
        return options;
    }

    public MolImportModule getMolImportModule() {
        return module;
    }

    /** The first document of the text; see importDocs. */
    public static MDocument importDoc(String text, String format) throws IOException {
        MDocument doc = open(text, format).nextDoc();
        if (doc == null) {
            throw new IOException("No molecule in the text");
        }
        return doc;
    }

    /**
     * All documents of the text. Format null: recognised from the content, or named by a trailing
     * "{format}" or "{format:options}".
     */
    public static MDocument[] importDocs(String text, String format) throws IOException {
        MolImporter importer = open(text, format);
        List<MDocument> docs = new ArrayList<MDocument>();
        for (MDocument doc; (doc = importer.nextDoc()) != null;) {
            docs.add(doc);
        }
        return docs.toArray(new MDocument[docs.size()]);
    }

    private static MolImporter open(String text, String format) {
        String[] split = MFileFormatUtil.splitFileAndOptions(text);
        if (split[1] != null) {
            String named = formatIn(split[1]);
            if (named != null) {
                text = split[0];
                format = (format != null) ? format : named;
            }
        }
        return new MolImporter(new StringReader(text), format, null);
    }
}
