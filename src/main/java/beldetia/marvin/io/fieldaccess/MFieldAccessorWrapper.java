/*
 * Answers field lookups for a document, serving "$MolName", "$GenName" and "$SMILES" itself when
 * each one's flag is set, and passing every other lookup, and any lookup for a null document, to
 * the wrapped accessor. The flags start false, so the wrapper acts like the wrapped accessor until
 * a setter enables a field.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.struc.MDocument;

/**
 * Adds the computed fields "$MolName", "$GenName" and "$SMILES" to a field accessor, each while
 * enabled; every other field is read through the wrapped accessor.
 */
public class MFieldAccessorWrapper extends MFieldAccessor {
    private static final String GENNAME_LICENSE = "Structure to Name Plugin";

    private final MFieldAccessor accessor;
    private boolean molNameEnabled;
    private boolean genNameEnabled;
    private boolean smilesEnabled;

    public MFieldAccessorWrapper(MFieldAccessor accessor) {
        this.accessor = accessor;
    }

    public void setMolNameEnabled(boolean b) {
        molNameEnabled = b;
    }

    public void setGenNameEnabled(boolean b) {
        genNameEnabled = b;
    }

    public void setSMILESEnabled(boolean b) {
        smilesEnabled = b;
    }

    @Override
    public String getField(MDocument doc, String field) {
        if (doc != null) {
            if (molNameEnabled && "$MolName".equals(field)) {
                return doc.getMainMoleculeGraph().getName();
            }
            if (genNameEnabled && "$GenName".equals(field)) {
                // Without this license the field holds a notice text instead of a name.
                if (!LicenseHandler.getInstance().isLicensed(GENNAME_LICENSE)) {
                    return GENNAME_LICENSE + " is not licensed";
                }
                try {
                    return MolExporter.exportToFormat(doc.getPrimaryMolecule(), "name");
                } catch (Exception ex) {
                    // A failed export gives the exception's message as the field value, so callers
                    // see no exception.
                    return ex.getMessage();
                }
            }
            if (smilesEnabled && "$SMILES".equals(field)) {
                try {
                    // Only the first string of the conversion result is used.
                    return MFileFormatUtil.convertToSmilingFormat(doc.getPrimaryMolecule())[0];
                } catch (Exception ex) {
                    return ex.getMessage();
                }
            }
        }
        // Also reached when a field's flag is off.
        return accessor.getField(doc, field);
    }
}
