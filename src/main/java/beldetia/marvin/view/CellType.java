package beldetia.marvin.view;

/**
 * The kind of a table field.
 */
public enum CellType {
    /** A field holding structures. */
    MOLECULE,
    /** A field holding text. */
    TEXT
}
