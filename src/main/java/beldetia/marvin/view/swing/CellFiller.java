package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Fills the cells of a view with a record's document and the texts the table options ask for.
 * It holds those options; subclasses fill the cells.
 */
public abstract class CellFiller {
    private SDFColoring sdfColoring;
    private boolean singleCellLabelShown = false;
    private boolean molNameShown = false;
    private boolean genNameShown = false;
    private boolean smilesShown = false;
    private boolean fieldsShown = false;
    private String[] selectedFields = new String[0];

    /**
     * Shows a record in a cell.
     * @param cellIndex         the cell (record) index
     * @param doc               the record's document; can be null
     * @param cellLabel         the record's label
     * @param numberOfMolecules the number of records; a single record gets its label only if
     *     {@link #isSingleCellLabelShown()}
     */
    public abstract void fillCellInViewApp(int cellIndex, MDocument doc, String cellLabel,
        int numberOfMolecules);

    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }

    public void setSDFColoring(SDFColoring sdfColoring) {
        this.sdfColoring = sdfColoring;
    }

    public boolean isSingleCellLabelShown() {
        return singleCellLabelShown;
    }

    public void setSingleCellLabelShown(boolean b) {
        singleCellLabelShown = b;
    }

    public boolean isMolNameShown() {
        return molNameShown;
    }

    public void setMolNameShown(boolean b) {
        molNameShown = b;
    }

    public boolean isGenNameShown() {
        return genNameShown;
    }

    public void setGenNameShown(boolean b) {
        genNameShown = b;
    }

    public boolean isSMILESShown() {
        return smilesShown;
    }

    public void setSMILESShown(boolean b) {
        smilesShown = b;
    }

    public boolean getFieldsShown() {
        return fieldsShown;
    }

    public void setFieldsShown(boolean b) {
        fieldsShown = b;
    }

    public String[] getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(String[] fields) {
        selectedFields = fields;
    }
}
