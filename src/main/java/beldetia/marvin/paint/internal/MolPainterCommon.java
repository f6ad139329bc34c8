package beldetia.marvin.paint.internal;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the painters of one panel share: the atom and bond set colours, the atom set visibility,
 * and the implicit hydrogen level.
 */
public class MolPainterCommon {

    /** Colours given to sets that have none yet, tried in this order. */
    private static final Color[] PALETTE = {
        new Color(220, 0, 0), new Color(0, 0, 230), new Color(0, 150, 0), new Color(200, 0, 200),
        new Color(255, 140, 0), new Color(0, 170, 170), new Color(140, 80, 20), new Color(120, 0, 160),
        new Color(255, 255, 0), new Color(128, 128, 128)
    };

    private final Map<Integer, Color> atomSetColors = new HashMap<Integer, Color>();
    private final Map<Integer, Color> bondSetColors = new HashMap<Integer, Color>();
    private final Set<Integer> hiddenAtomSets = new HashSet<Integer>();
    private int implicitH = 1;

    public synchronized void setAtomSetColor(int set, Color color) {
        atomSetColors.put(set, color);
    }

    /** Returns null when the set has no colour: its atoms are drawn in the foreground colour. */
    public synchronized Color getAtomSetColor(int set) {
        return atomSetColors.get(set);
    }

    public synchronized void setBondSetColor(int set, Color color) {
        bondSetColors.put(set, color);
    }

    /** Returns null when the set has no colour: its bonds take the colours of their atoms. */
    public synchronized Color getBondSetColor(int set) {
        return bondSetColors.get(set);
    }

    public synchronized void setAtomSetVisible(int set, boolean visible) {
        if (visible) {
            hiddenAtomSets.remove(set);
        } else {
            hiddenAtomSets.add(set);
        }
    }

    public synchronized boolean isAtomSetVisible(int set) {
        return !hiddenAtomSets.contains(set);
    }

    /**
     * Implicit hydrogens shown: 0 none, 1 on heteroatoms, 2 also on terminal (and isolated)
     * carbons, 3 on every atom.
     */
    public void setImplicitH(int level) {
        implicitH = level;
    }

    public int getImplicitH() {
        return implicitH;
    }

    /**
     * Gives every atom set and bond set above 0 that the molecule uses, and that has no colour
     * yet, a palette colour that differs enough from the background. Set n takes palette entry
     * n - 1 (cyclically) or the next one that shows.
     */
    public synchronized void fillUnsetSetPaletteInDoc(Molecule mol, Color background) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int set = mol.getAtom(i).getSetSeq();
            if (set > 0 && !atomSetColors.containsKey(set)) {
                atomSetColors.put(set, paletteColor(set, background));
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            int set = mol.getBond(i).getSetSeq();
            if (set > 0 && !bondSetColors.containsKey(set)) {
                bondSetColors.put(set, paletteColor(set, background));
            }
        }
    }

    private static Color paletteColor(int set, Color background) {
        for (int k = 0; k < PALETTE.length; k++) {
            Color c = PALETTE[(set - 1 + k) % PALETTE.length];
            if (background == null || distance(c, background) > 150) {
                return c;
            }
        }
        return PALETTE[(set - 1) % PALETTE.length];
    }

    private static int distance(Color a, Color b) {
        return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen())
                + Math.abs(a.getBlue() - b.getBlue());
    }
}
