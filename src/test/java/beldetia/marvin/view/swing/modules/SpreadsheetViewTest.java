/*
 * Fills a storage with two records, each holding a property whose name contains a comma and a
 * colon, plus a one-atom molfile property. It then builds a SpreadsheetView from a config string
 * and checks the model's columns and cell values. Finally it narrows the record fetcher and checks
 * that the row count shrinks after a refresh.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import javax.swing.table.TableModel;

import org.junit.Test;

public class SpreadsheetViewTest {
    /**
     * A V2000 molfile with one carbon atom. Column 4 turns it into a document whose atom count is
     * checked to be 1.
     */
    private static final String MOLFILE = "\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n";

    @Test
    public void configGivesColumnsAndValues() throws Exception {
        MDocStorage storage = new MDocStorage(10);
        MDocument[] docs = new MDocument[2];
        for (int i = 0; i < docs.length; i++) {
            Molecule m = new Molecule();
            m.setProperty("a,b:c", "v" + i);
            m.setProperty("S", MOLFILE);
            docs[i] = new MDocument(m);
            storage.storeMainDoc(docs[i], i);
        }
        // The config entries are separated by commas and colons, so the property name is passed
        // through EncodingUtil.escape to keep it as one column name. The "T:none" entry names a
        // property that no record has, which is why cell (0, 3) is null.
        SpreadsheetView view = new SpreadsheetView(
                "SpreadsheetView:#,M,|,T:" + EncodingUtil.escape("a,b:c", 2) + ",T:none,M:S",
                storage, new SequentialScheduler(), 0);
        // The model is filled only by updateVisibleCells, run on the event thread and waited for,
        // so the assertions below see the loaded rows.
        java.awt.EventQueue.invokeAndWait(() -> view.updateVisibleCells(0));
        TableModel model = view.model;

        assertEquals(5, model.getColumnCount());
        assertEquals("a,b:c", model.getColumnName(2));
        assertEquals(2, model.getRowCount());
        // The "#" column is 1-based: row index 1 shows 2.
        assertEquals(Integer.valueOf(2), model.getValueAt(1, 0));
        assertSame(docs[1], model.getValueAt(1, 1));
        assertEquals("v1", model.getValueAt(1, 2));
        assertNull(model.getValueAt(0, 3));
        MDocument s = (MDocument) model.getValueAt(0, 4);
        assertEquals(1, s.getMainMoleculeGraph().getAtomCount());

        // a subset ending before the second record leaves one row
        view.getRecordFetcher().setEndRecordIndex(1);
        // The end index takes effect only after another refresh.
        java.awt.EventQueue.invokeAndWait(() -> view.updateVisibleCells(0));
        assertEquals(1, model.getRowCount());
    }
}
