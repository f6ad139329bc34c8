package beldetia.marvin.io;

import beldetia.struc.MDocument;

/**
 * Reads the value of a named field of a record.
 */
public class MFieldAccessor {

    /**
     * Returns the field's value: the data property of the document's main molecule, or null if
     * the document is null or has no such property.
     */
    public String getField(MDocument doc, String field) {
        return (doc != null) ? doc.getMainMoleculeGraph().getProperty(field) : null;
    }
}
