package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainterCommon;

import javax.swing.JPanel;

/**
 * Base of the panels that draw molecules: holds the painting settings they share.
 */
public class MolPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Names of the implicit hydrogen display levels; the index is the level, from 0 (no implicit
     * hydrogens shown) to 3 (all shown).
     */
    public static final String[] IMPLICITH_LEVELS = { "off", "hetero", "heteroterm", "all" };

    /** Painting settings common to every molecule of the panel. */
    public MolPainterCommon painterCommon = new MolPainterCommon();

    /**
     * Sets the implicit hydrogen display level and repaints.
     * @param level index in {@link #IMPLICITH_LEVELS}
     */
    public void doSetImplicitH(int level) {
        painterCommon.setImplicitH(level);
        repaint();
    }
}
