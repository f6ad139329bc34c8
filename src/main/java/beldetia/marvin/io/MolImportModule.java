package beldetia.marvin.io;

/** What an importer tells about the documents of its format. */
public class MolImportModule {

    /** The view a format prefers. */
    public enum PreferredView { Default, Matrix, Spreadsheet }

    /** No format read here prefers a view. */
    public PreferredView getPreferredView() {
        return PreferredView.Default;
    }
}
