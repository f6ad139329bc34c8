package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Toggle action group that selects the implicit hydrogen display level.
 */
@SuppressWarnings("serial")
public class ImplicitHActions extends ToggleButtonActionGroup implements ActionListener {

    private MolPanel molPanel;

    public ImplicitHActions(ResourceBundle bundle, MolPanel molPanel) {
        // Levels are passed highest first, so the first button is level 3 and the last is level 0.
        super("viewImplicitH", new String[] { MolPanel.IMPLICITH_LEVELS[3],
                MolPanel.IMPLICITH_LEVELS[2], MolPanel.IMPLICITH_LEVELS[1], MolPanel.IMPLICITH_LEVELS[0] },
                MStringTokenizer.getStringArrayRC("implicitHLabels", bundle));
        this.molPanel = molPanel;
        // Registers itself so that every selection change reaches actionPerformed and is passed on
        // to the panel.
        addActionListener(this);
    }
    
    /**
     * Called by {@link ToggleButtonActionGroup}.
     * @see ActionListener#actionPerformed(ActionEvent) 
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // the levels are listed in reverse order
        molPanel.doSetImplicitH(3 - getSelectedIndex());
    }
}
