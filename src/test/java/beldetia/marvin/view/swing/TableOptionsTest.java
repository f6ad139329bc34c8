/*
 * Checks the field list kept by the table options. Fields from successive documents are added in
 * first-seen order without duplicates, typed as molecule or text by their value, and cleared by
 * initFields. It also checks that toggle actions flip their option and mirror it in the selected
 * key.
 */
package beldetia.marvin.view.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.view.CellType;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import javax.swing.Action;

import org.junit.Test;

public class TableOptionsTest {
    /**
     * A molfile with no atoms. A property holding it is typed MOLECULE, not TEXT.
     */
    private static final String MOLFILE = "\n  test\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n";

    /**
     * Builds a document whose main molecule carries the given key/value pairs, so it expects an
     * even number of arguments.
     */
    private static MDocument doc(String... keysAndValues) {
        Molecule m = new Molecule();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new MDocument(m);
    }

    @Test
    public void fieldsAreAddedOnceSelectedAndTyped() {
        TableOptions o = new TableOptions(null);
        o.updateFields(doc("ID", "1", "SALT", MOLFILE));
        // ID is already present and is not added again, and NOTE goes after SALT.
        o.updateFields(doc("ID", "2", "NOTE", "x"));
        assertArrayEquals(new String[] {"ID", "SALT", "NOTE"}, o.getSelectedFields());
        assertArrayEquals(new CellType[] {CellType.TEXT, CellType.MOLECULE, CellType.TEXT},
                          o.getSelectedFieldTypes());
        assertEquals(3, o.getSelectedFieldCount());

        o.initFields();
        assertEquals(0, o.getSelectedFields().length);
    }

    @Test
    public void toggleFlipsTheOptionAndItsSelectedKey() {
        TableOptions o = new TableOptions(null);
        Action a = o.getFourthToggleAction();
        a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        assertTrue(o.getFieldsShown());
        assertEquals(Boolean.TRUE, a.getValue(Action.SELECTED_KEY));

        // Setting the option directly also updates the first toggle action's selected key.
        o.setMolNameShown(true);
        assertEquals(Boolean.TRUE, o.getFirstToggleAction().getValue(Action.SELECTED_KEY));
        // The action is fired with a null event and still flips the option back off.
        o.getFirstToggleAction().actionPerformed(null);
        assertFalse(o.isMolNameShown());
    }
}
