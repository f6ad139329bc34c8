/*
 * Fills one cell of the view. It recolours the document, stores its main molecule graph in the
 * view panel while holding the storage lock, and sets the cell label. It then writes up to four
 * text attributes through the panel's ViewHandler: molecule name, generated name, SMILES and the
 * selected SD fields. The attributes of each cell take consecutive slots starting at cellIndex *
 * nAttribs.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

public class GridBagCellFiller extends CellFiller {
    /**
     * Source of the ViewHandler and storage used on every fill.
     */
    private ViewPanel viewPanel;
    
    public GridBagCellFiller(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;   
    }

    /**
     * A null document still clears the stored molecule and may set the label, but no text
     * attributes are written for it.
     */
    @Override
    public void fillCellInViewApp(int cellIndex, MDocument doc, String cellLabel, int numberOfMolecules) {
        ViewHandler viewHandler = viewPanel.getViewHandler();
        // SDFileColoring
        if (doc != null && getSDFColoring() != null) {
            getSDFColoring().perform(doc);
        }

        // store molecule in the view panel
        updateStoredMolecule(cellIndex, doc);

        // Single Record Cell Label
        if (isSingleCellLabelShown() || numberOfMolecules > 1) {
            // The label is shown for multi-molecule records even when single-record labels are
            // turned off.
            viewHandler.setL(cellIndex, cellLabel);
        }

        // Name / Generated Name / SMILES / selected fields
        if (doc != null) {
            boolean molNameShown = isMolNameShown();
            boolean genNameShown = isGenNameShown();
            boolean smilesShown = isSMILESShown();
            boolean fieldsShown = getFieldsShown();
            int nSelFields = fieldsShown ? getSelectedFields().length : 0;
            // Each enabled attribute takes one slot, and all selected fields share a single slot.
            // For example, name and SMILES shown with two selected fields gives 3 slots, so cell 4
            // uses slots 12, 13 and 14.
            int nAttribs = (nSelFields > 0 ? 1 : 0) + (molNameShown ? 1 : 0) + (genNameShown ? 1 : 0) + (smilesShown ? 1 : 0);

            // It advances only when a slot is written.
            int slot = 0;
            // write molecule name if necessary
            if (molNameShown) {
                String title = doc.getMainMoleculeGraph().getName();
                viewHandler.setT(cellIndex * nAttribs + slot++, title);
            }
            // write generated name if necessary 
            if (genNameShown && LicenseHandler.getInstance().isLicensed("Structure to Name Plugin")) {
                Molecule mol = doc.getPrimaryMolecule();
                String name = null;
                try {
                    name = MolExporter.exportToFormat(mol, "name"); 
                } catch (MolExportException e) {
                    // Walks to the end of the cause chain, so the innermost cause's message is
                    // shown in place of the name.
                    for (Throwable th = e; th != null; th = th.getCause()) {
                        name = th.getMessage();
                    }
                } catch (IOException e) {
                    for (Throwable th = e; th != null; th = th.getCause()) {
                        name = th.getMessage();
                    }
                }
                viewHandler.setT(cellIndex * nAttribs + slot++, name);
            }
            // write smiles if necessary 
            if (smilesShown) {
                String smiles = "";
                try {
                    // Uses only the first string of the conversion result. Any throwable is turned
                    // into its innermost cause's message, so a failing conversion never escapes
                    // the fill.
                    smiles = MFileFormatUtil.convertToSmilingFormat(doc.getPrimaryMolecule())[0];
                } catch (Throwable th) { // catches all errors
                    for (Throwable x = th; x != null; x = x.getCause()) {
                        smiles = x.getMessage();
                    }
                }
                viewHandler.setT(cellIndex * nAttribs + slot++, smiles);
            }
            Molecule mol = doc.getMainMoleculeGraph();
            // write selected fields if necessary 
            if (fieldsShown && nSelFields > 0) {
                // All selected fields go into one newline-separated text in this single slot.
                viewHandler.setT(cellIndex * nAttribs + slot++, getFieldsText(mol));
            }
        }
    }

    private void updateStoredMolecule(int cellIndex, MDocument doc) {
        Molecule mol = null;
        if (doc != null) {
            mol = doc.getMainMoleculeGraph();
        }
        // set molecule into the view panel
        synchronized (viewPanel.getViewHandler().getStorage()) {
            viewPanel.setM(cellIndex, mol);
        }
    }

    private String getFieldsText(Molecule mol) {
        StringBuffer buffer = new StringBuffer();
        String[] selFields = getSelectedFields();
        for (int j = 0; j < selFields.length; j++) { // 'j' iterates here on selected keys!
            appendProperty(mol, selFields[j], buffer);
        }
        // Removes the trailing newline left by the last appended field; an empty buffer stays
        // empty.
        buffer.setLength(buffer.length() == 0 ? 0 : buffer.length() - 1);
        return buffer.toString();
    }

    /**
     * Trims the property and normalises numeric text: "007" becomes "7" and "1.50" becomes "1.5",
     * while "abc" stays as written. Blank or missing values are not appended, and getFieldsText
     * ignores the returned value.
     */
    private static String appendProperty(Molecule mol, String key, StringBuffer buffer) {
        String value = mol.getProperty(key);
        if (value != null) {
            value = value.trim();

            try {
                try {
                    value = Integer.valueOf(value).toString();
                } catch (NumberFormatException e) {
                    value = Double.valueOf(value).toString();
                }
            } catch (NumberFormatException e) {
                //it is left as it is as string        
            }
            if (!value.equals("")) {
                buffer.append(key + ": " + value + "\n");
            }
        }
        return value;
    }
}
