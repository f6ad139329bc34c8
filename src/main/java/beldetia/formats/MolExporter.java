package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;
import java.io.IOException;

/** Writes molecules as text. */
public final class MolExporter {

    private MolExporter() {
    }

    /** The molecule in "mol", "sdf" or "smiles"; other formats throw MolExportException. */
    public static String exportToFormat(Molecule mol, String format) throws MolExportException, IOException {
        try {
            return mol.toFormat(format);
        } catch (IllegalArgumentException e) {
            throw new MolExportException(e.getMessage(), e);
        }
    }
}
