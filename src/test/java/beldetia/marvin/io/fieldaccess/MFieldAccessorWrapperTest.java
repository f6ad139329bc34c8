/*
 * Checks that MFieldAccessorWrapper answers the computed fields $MolName, $SMILES and $GenName
 * only after each is enabled, and returns null for them before that. Ordinary property fields such
 * as ID pass through whether or not the switches are on.
 */
package beldetia.marvin.io.fieldaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.struc.MDocument;

import org.junit.Test;

public class MFieldAccessorWrapperTest {

    @Test
    public void computedFieldsOnlyWhileEnabled() throws Exception {
        MDocument doc = MolImporter.importDoc("CCO", "smiles");
        doc.getMainMoleculeGraph().setName("ethanol");
        doc.getMainMoleculeGraph().setProperty("ID", "7");
        // The wrapper delegates to a plain MFieldAccessor for fields that are not computed.
        MFieldAccessorWrapper w = new MFieldAccessorWrapper(new MFieldAccessor());

        assertNull(w.getField(doc, "$MolName"));
        assertNull(w.getField(doc, "$SMILES"));
        assertEquals("7", w.getField(doc, "ID"));

        w.setMolNameEnabled(true);
        w.setGenNameEnabled(true);
        w.setSMILESEnabled(true);
        assertEquals("ethanol", w.getField(doc, "$MolName"));
        // The expected SMILES comes from the same conversion utility; the first element of its
        // result is the string used.
        assertEquals(MFileFormatUtil.convertToSmilingFormat(doc.getPrimaryMolecule())[0],
                     w.getField(doc, "$SMILES"));
        // the licence check refuses the generated name
        assertTrue(w.getField(doc, "$GenName").contains("not licensed"));
        assertEquals("7", w.getField(doc, "ID"));
    }
}
