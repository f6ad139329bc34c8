/*
 * Holds a molecule table's view settings and edits them through a modal dialog. The four show
 * flags live in one boolean array, and each is mirrored into a toggle action's SELECTED_KEY, so
 * menu items bound to those actions stay in step. Field names build up from the documents passed
 * to updateFields, with a parallel list of cell types and a set of selected names. The field lists
 * are guarded by this object's monitor. Pressing OK copies every dialog value back and then sends
 * an "apply" action event to each registered listener.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.view.CellType;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The options of a molecule table, their dialog and the actions toggling the shown parts.
 */
public class TableOptions {
    /**
     * The index order is shared with shown[] and toggles[]; these names also label the dialog's
     * check boxes.
     */
    private static final String[] TOGGLE_NAMES = {
        "Show Name", "Show Generated Name", "Show SMILES", "Show Fields"
    };

    private final ViewPanel panel;
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    /** 0 default, 1 matrix, 2 spreadsheet. */
    private int viewHandlerType = 0;
    /**
     * The spinner's minimum is 1, so the dialog never stores a start below 1.
     */
    private int startAt = 1;
    /**
     * The spinner's minimum is 0, which keeps the "all" meaning reachable.
     */
    private int maxSize = 0;
    private int maxRows = 4;
    private int maxCols = 4;
    /** Molecule name, generated name, SMILES and fields shown, in the order of the toggles. */
    private final boolean[] shown = new boolean[4];
    private boolean singleCellLabelShown = false;
    private int fieldFontSize = 10;
    private int molNameFontSize = 12;
    private int genNameFontSize = 10;
    private int smilesFontSize = 10;
    private int rowHeight = 80;
    private int columnWidth = 120;
    private String columnWidthsString = "";
    /** Bit 2: show the main molecule column; bit 1: hide it; 0: default. */
    private int mainMolFieldness = 2;
    private boolean subsetChangable = false;
    private Font listFont = null;

    /**
     * Each index here pairs with the same index in fieldTypes; this list also fixes the order of
     * the selected fields.
     */
    private final List<String> fields = new ArrayList<String>();
    private final List<CellType> fieldTypes = new ArrayList<CellType>();
    /**
     * A set, so its order is not used: readers walk fields and test membership instead.
     */
    private final Set<String> selectedFields = new HashSet<String>();

    /**
     * One action per show flag, in the order of TOGGLE_NAMES.
     */
    private final Action[] toggles = new Action[4];

    public TableOptions(ViewPanel panel) {
        this.panel = panel;
        for (int i = 0; i < toggles.length; i++) {
            final int which = i;
            // The action flips the flag as this object stores it, not the state of the check box
            // that fired it.
            toggles[i] = new AbstractAction(TOGGLE_NAMES[i]) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A check box has already switched SELECTED_KEY; setShown keeps it in step.
                        setShown(which, !shown[which]);
                    }
                };
            // Starts false to match the all-false shown array.
            toggles[i].putValue(Action.SELECTED_KEY, Boolean.FALSE);
        }
    }

    /**
     * Both the flag and the action's selected state are set, so menu check boxes bound to the
     * action show the new value.
     */
    private void setShown(int which, boolean b) {
        shown[which] = b;
        toggles[which].putValue(Action.SELECTED_KEY, Boolean.valueOf(b));
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public int getViewHandlerType() {
        return viewHandlerType;
    }

    /** 1-based index of the first record shown. */
    public int getStartAt() {
        return startAt;
    }

    /** Maximum number of records shown, 0 for all. */
    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public int getMaxCols() {
        return maxCols;
    }

    public boolean isMolNameShown() {
        return shown[0];
    }

    public void setMolNameShown(boolean b) {
        setShown(0, b);
    }

    public boolean isGenNameShown() {
        return shown[1];
    }

    public boolean isSMILESShown() {
        return shown[2];
    }

    public boolean getFieldsShown() {
        return shown[3];
    }

    public void setFieldsShown(boolean b) {
        setShown(3, b);
    }

    public boolean isSingleCellLabelShown() {
        return singleCellLabelShown;
    }

    public int getFieldFontSize() {
        return fieldFontSize;
    }

    public int getMolNameFontSize() {
        return molNameFontSize;
    }

    public int getGenNameFontSize() {
        return genNameFontSize;
    }

    public int getSMILESFontSize() {
        return smilesFontSize;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    /** Comma separated column widths of the spreadsheet; an empty entry takes the column width. */
    public String getColumnWidthsString() {
        return columnWidthsString;
    }

    public int getMainMolFieldness() {
        return mainMolFieldness;
    }

    /** Whether the start and size options can be changed (only for a source read again). */
    public void setSubsetChangable(boolean b) {
        subsetChangable = b;
    }

    /** Sets the font of the dialog's field list. */
    public void setListFont(Font font) {
        listFont = font;
    }

    public Action getFirstToggleAction() {
        return toggles[0];
    }

    public Action getSecondToggleAction() {
        return toggles[1];
    }

    public Action getThirdToggleAction() {
        return toggles[2];
    }

    public Action getFourthToggleAction() {
        return toggles[3];
    }

    /** Forgets the fields. */
    public synchronized void initFields() {
        fields.clear();
        fieldTypes.clear();
        selectedFields.clear();
    }

    /**
     * Adds the document's property names not known yet, selected; a field whose value is a
     * molfile holds structures.
     */
    public synchronized void updateFields(MDocument doc) {
        if (doc == null) {
            return;
        }
        Molecule mol = doc.getMainMoleculeGraph();
        // Properties are taken in the molecule's order, so the first document to have a key fixes
        // where that key sits.
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = mol.getPropertyKey(i);
            // A known key is skipped, so a field the user has deselected stays deselected and its
            // type is never revised.
            if (!fields.contains(key)) {
                String value = mol.getProperty(key);
                fields.add(key);
                // The type is judged from the first value seen only: a value that contains "M
                // END" makes the whole column a molecule column.
                fieldTypes.add((value != null && value.contains("M  END"))
                               ? CellType.MOLECULE : CellType.TEXT);
                // New fields start out selected.
                selectedFields.add(key);
            }
        }
    }

    public synchronized String[] getSelectedFields() {
        // The result follows the order of fields; for example, with fields [A, B, C] and B
        // deselected, it is [A, C].
        List<String> sel = new ArrayList<String>();
        for (String f : fields) {
            if (selectedFields.contains(f)) {
                sel.add(f);
            }
        }
        return sel.toArray(new String[sel.size()]);
    }

    /** The types of the selected fields, in the order of {@link #getSelectedFields()}. */
    public synchronized CellType[] getSelectedFieldTypes() {
        // The same walk as getSelectedFields, so index k of both arrays refers to one field.
        List<CellType> sel = new ArrayList<CellType>();
        for (int i = 0; i < fields.size(); i++) {
            if (selectedFields.contains(fields.get(i))) {
                sel.add(fieldTypes.get(i));
            }
        }
        return sel.toArray(new CellType[sel.size()]);
    }

    public synchronized int getSelectedFieldCount() {
        // Counts the set itself instead of walking fields.
        return selectedFields.size();
    }

    /**
     * Shows the modal options dialog; OK applies the values and notifies the action listeners.
     */
    public void showDialog() {
        // Application modal: setVisible at the end returns only after the dialog has been closed.
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(panel),
                                           "Table Options", Dialog.ModalityType.APPLICATION_MODAL);
        final JComboBox<String> type = new JComboBox<String>(
                new String[] {"Default", "Matrix", "Spreadsheet"});
        // The item order matches the codes 0 default, 1 matrix, 2 spreadsheet.
        type.setSelectedIndex(viewHandlerType);
        final JSpinner start = spinner(startAt, 1);
        final JSpinner size = spinner(maxSize, 0);
        // With these disabled, OK also leaves startAt and maxSize unchanged.
        start.setEnabled(subsetChangable);
        size.setEnabled(subsetChangable);
        final JSpinner rows = spinner(maxRows, 1);
        final JSpinner cols = spinner(maxCols, 1);
        final JCheckBox[] shownBoxes = new JCheckBox[4];
        for (int i = 0; i < 4; i++) {
            shownBoxes[i] = new JCheckBox("", shown[i]);
        }
        final JCheckBox label = new JCheckBox("", singleCellLabelShown);
        // Only bit 2 is tested, so the default value 0 shows as unchecked.
        final JCheckBox structure = new JCheckBox("", (mainMolFieldness & 2) != 0);
        final JSpinner[] fonts = {
            spinner(fieldFontSize, 1), spinner(molNameFontSize, 1),
            spinner(genNameFontSize, 1), spinner(smilesFontSize, 1)
        };
        final JSpinner height = spinner(rowHeight, 1);
        final JSpinner width = spinner(columnWidth, 1);
        final JTextField widths = new JTextField(columnWidthsString);
        final String[] allFields;
        final JList<String> list;
        // The names are copied under the lock, so list indices map to allFields even if
        // updateFields adds fields while the dialog is open.
        synchronized (this) {
            allFields = fields.toArray(new String[fields.size()]);
            list = new JList<String>(allFields);
            for (int i = 0; i < allFields.length; i++) {
                if (selectedFields.contains(allFields[i])) {
                    list.addSelectionInterval(i, i);
                }
            }
        }
        if (listFont != null) {
            list.setFont(listFont);
        }

        // Zero rows with two columns: the grid grows one row per label and control pair.
        JPanel form = new JPanel(new GridLayout(0, 2, 6, 2));
        Object[] rowsOfForm = {
            "View", type, "Start at record", start, "Maximum size (0: all)", size,
            "Rows", rows, "Columns", cols, TOGGLE_NAMES[0], shownBoxes[0],
            TOGGLE_NAMES[1], shownBoxes[1], TOGGLE_NAMES[2], shownBoxes[2],
            TOGGLE_NAMES[3], shownBoxes[3], "Single cell label", label,
            "Structure column", structure, "Field font size", fonts[0],
            "Name font size", fonts[1], "Generated name font size", fonts[2],
            "SMILES font size", fonts[3], "Row height", height, "Column width", width,
            "Column widths", widths
        };
        // Even entries are label texts and odd entries are their controls; the array must keep
        // that pairing.
        for (int i = 0; i < rowsOfForm.length; i += 2) {
            form.add(new JLabel((String) rowsOfForm[i]));
            form.add((JComponent) rowsOfForm[i + 1]);
        }

        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    viewHandlerType = type.getSelectedIndex();
                    // The same guard as the disabled spinners above.
                    if (subsetChangable) {
                        startAt = value(start);
                        maxSize = value(size);
                    }
                    maxRows = value(rows);
                    maxCols = value(cols);
                    for (int i = 0; i < 4; i++) {
                        // setShown also updates the toggle actions, not just the flags.
                        setShown(i, shownBoxes[i].isSelected());
                    }
                    singleCellLabelShown = label.isSelected();
                    // Writes 2 or 1, so once OK has been pressed the value is never 0 again.
                    mainMolFieldness = structure.isSelected() ? 2 : 1;
                    fieldFontSize = value(fonts[0]);
                    molNameFontSize = value(fonts[1]);
                    genNameFontSize = value(fonts[2]);
                    smilesFontSize = value(fonts[3]);
                    rowHeight = value(height);
                    columnWidth = value(width);
                    columnWidthsString = widths.getText().trim();
                    // Only the fields copied when the dialog opened are updated; fields added
                    // later keep their current selection.
                    synchronized (TableOptions.this) {
                        for (int i = 0; i < allFields.length; i++) {
                            if (list.isSelectedIndex(i)) {
                                selectedFields.add(allFields[i]);
                            } else {
                                selectedFields.remove(allFields[i]);
                            }
                        }
                    }
                    // The dialog is disposed before the listeners run, so they see it already
                    // closed.
                    dialog.dispose();
                    ActionEvent ae = new ActionEvent(TableOptions.this,
                                                     ActionEvent.ACTION_PERFORMED, "apply");
                    // The listeners are called from a copy, so a listener that adds another
                    // listener does not disturb the loop.
                    for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
                        l.actionPerformed(ae);
                    }
                }
            });
        cancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        JPanel fieldPanel = new JPanel(new BorderLayout());
        fieldPanel.add(new JLabel("Fields"), BorderLayout.NORTH);
        JScrollPane listPane = new JScrollPane(list);
        // Only the width of 160 matters here; the CENTER position stretches the height.
        listPane.setPreferredSize(new Dimension(160, 0));
        fieldPanel.add(listPane, BorderLayout.CENTER);

        dialog.getContentPane().add(form, BorderLayout.WEST);
        dialog.getContentPane().add(fieldPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(panel);
        dialog.setVisible(true);
    }

    private static JSpinner spinner(int value, int min) {
        // SpinnerNumberModel rejects a starting value below its minimum, so the value is raised
        // first; a row height of 0 would show as 1.
        return new JSpinner(new SpinnerNumberModel(Math.max(value, min), min, Integer.MAX_VALUE, 1));
    }

    private static int value(JSpinner spinner) {
        // The model above holds Integers, but Number covers any numeric value it returns.
        return ((Number) spinner.getValue()).intValue();
    }
}
