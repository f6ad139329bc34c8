package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

import java.util.Properties;

/**
 * Colouring of the table's records by their data fields. No colouring mode is defined, so every
 * document is left as it is.
 */
public class SDFColoring {

    /**
     * @param panel the panel showing the records
     * @param mode  the colouring mode; null for none
     * @param props the mode's settings; can be null
     */
    public SDFColoring(ViewPanel panel, String mode, Properties props) {
    }

    /**
     * Prepares the colouring before the cells are filled.
     */
    public void init() {
    }

    /**
     * Colours the document; with no mode it is left unchanged.
     */
    public void perform(MDocument doc) {
    }
}
