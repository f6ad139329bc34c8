package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Draws the main molecule of a document with Java2D. Coordinates are molecule units (a bond is
 * about 1.5), the scale is pixels per unit, and the z coordinate is dropped.
 */
public class MolPainter {

    /** Free space kept around the molecule, in molecule units (half a bond). */
    private static final double PAD = 0.75;
    /** The largest scale maxScale gives: a bond of 1.5 is then 42 pixels. */
    private static final double MAX_SCALE = 28.0;
    private static final Color SELECTION = new Color(130, 180, 255);

    private final MolPainterCommon common;
    private double minX, minY, maxX, maxY;
    private boolean boundsSet;
    private Dimension screen = new Dimension(200, 200);
    private double scale;
    private Color background = Color.white;

    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    /** Takes the extent of the document's main molecule from its x and y coordinates. */
    public void setBoundsFor(MDocument doc) {
        minX = minY = maxX = maxY = 0;
        Molecule mol = doc != null ? doc.getMainMoleculeGraph() : null;
        if (mol != null && mol.getAtomCount() > 0) {
            minX = minY = Double.MAX_VALUE;
            maxX = maxY = -Double.MAX_VALUE;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                minX = Math.min(minX, a.getX());
                maxX = Math.max(maxX, a.getX());
                minY = Math.min(minY, a.getY());
                maxY = Math.max(maxY, a.getY());
            }
        }
        boundsSet = true;
    }

    public boolean areBoundsSet() {
        return boundsSet;
    }

    /** The drawing area used when paint is given no rectangle. */
    public void setScreen(Dimension size) {
        screen = new Dimension(size);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    /**
     * The largest scale at which the bounds, with half a bond of free space on every side, fit
     * the size; never above 28 pixels per unit (so a lone atom is not blown up).
     */
    public double maxScale(Dimension size) {
        double w = maxX - minX + 2 * PAD;
        double h = maxY - minY + 2 * PAD;
        return Math.min(MAX_SCALE, Math.min(size.width / w, size.height / h));
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    /** A font of the family every painter uses (the same for every panel). */
    public static Font makeFont(int style, int size, MolPainterCommon common) {
        return new Font(Font.SANS_SERIF, style, size);
    }

    /**
     * Fills r with the background and draws the document's main molecule in it at this painter's
     * scale (a scale of 0 or less fits r). The given centre (or, when null, the centre of the
     * bounds) is drawn at the middle of r.
     */
    public void paint(Graphics2D g, MDocument doc, DPoint3 center, Rectangle r) {
        if (r == null) {
            r = new Rectangle(screen);
        }
        g.setColor(background);
        g.fillRect(r.x, r.y, r.width, r.height);
        Molecule mol = doc != null ? doc.getMainMoleculeGraph() : null;
        if (mol == null || mol.getAtomCount() == 0) {
            return;
        }
        if (!boundsSet) {
            setBoundsFor(doc);
        }
        double s = scale > 0 ? scale : maxScale(r.getSize());
        if (s <= 0) {
            return;
        }
        double cx = center != null ? center.x : (minX + maxX) / 2;
        double cy = center != null ? center.y : (minY + maxY) / 2;
        int n = mol.getAtomCount();
        double[] px = new double[n];
        double[] py = new double[n];
        int[] degree = new int[n];
        boolean[] visible = new boolean[n];
        Color[] colors = new Color[n];
        Color fg = (background.getRed() * 3 + background.getGreen() * 6 + background.getBlue()) / 10 > 128
                ? Color.black : Color.white;
        Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            index.put(a, i);
            px[i] = r.x + r.width / 2.0 + (a.getX() - cx) * s;
            py[i] = r.y + r.height / 2.0 - (a.getY() - cy) * s;
            visible[i] = common.isAtomSetVisible(a.getSetSeq());
            Color c = common.getAtomSetColor(a.getSetSeq());
            colors[i] = c != null ? c : fg;
        }
        int[][] ends = new int[mol.getBondCount()][];
        for (int i = 0; i < ends.length; i++) {
            MolBond b = mol.getBond(i);
            Integer i1 = index.get(b.getAtom1());
            Integer i2 = index.get(b.getAtom2());
            if (i1 != null && i2 != null) {
                ends[i] = new int[] { i1, i2 };
                degree[i1]++;
                degree[i2]++;
            }
        }

        Graphics2D g2 = (Graphics2D) g.create();
        g2.clipRect(r.x, r.y, r.width, r.height);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int fontSize = Math.max(6, (int) Math.round(s * 0.5));
        Font font = makeFont(Font.PLAIN, fontSize, common);
        Font small = makeFont(Font.PLAIN, Math.max(5, fontSize * 7 / 10), common);
        int level = common.getImplicitH();
        String[] labels = new String[n];
        double[] clearance = new double[n];
        for (int i = 0; i < n; i++) {
            labels[i] = label(mol.getAtom(i), degree[i], level);
            clearance[i] = labels[i] != null ? fontSize * 0.55 : 0;
        }

        double mark = s * 0.35;
        g2.setColor(SELECTION);
        for (int i = 0; i < n; i++) {
            if (visible[i] && mol.getAtom(i).isSelected()) {
                g2.fill(new Ellipse2D.Double(px[i] - mark, py[i] - mark, 2 * mark, 2 * mark));
            }
        }

        float width = (float) Math.max(1.0, s / 12);
        Stroke solid = new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Stroke dashed = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                new float[] { 3 * width, 3 * width }, 0f);
        double d = Math.max(2.0, s * 0.1);
        for (int k = 0; k < ends.length; k++) {
            if (ends[k] == null || !visible[ends[k][0]] || !visible[ends[k][1]]) {
                continue;
            }
            int i1 = ends[k][0];
            int i2 = ends[k][1];
            double dx = px[i2] - px[i1];
            double dy = py[i2] - py[i1];
            double len = Math.sqrt(dx * dx + dy * dy);
            if (len <= clearance[i1] + clearance[i2]) {
                continue;
            }
            double ux = dx / len;
            double uy = dy / len;
            double x1 = px[i1] + ux * clearance[i1];
            double y1 = py[i1] + uy * clearance[i1];
            double x2 = px[i2] - ux * clearance[i2];
            double y2 = py[i2] - uy * clearance[i2];
            MolBond b = mol.getBond(k);
            Color bc = common.getBondSetColor(b.getSetSeq());
            Color c1 = bc != null ? bc : colors[i1];
            Color c2 = bc != null ? bc : colors[i2];
            double[] offsets;
            switch (b.getType()) {
            case 2:
            case 4:
                offsets = new double[] { -d / 2, d / 2 };
                break;
            case 3:
                offsets = new double[] { -d, 0, d };
                break;
            default:
                offsets = new double[] { 0 };
            }
            for (int o = 0; o < offsets.length; o++) {
                // The second line of an aromatic bond is dashed.
                g2.setStroke(b.getType() == 4 && o == 1 ? dashed : solid);
                double ox = -uy * offsets[o];
                double oy = ux * offsets[o];
                drawHalves(g2, x1 + ox, y1 + oy, x2 + ox, y2 + oy, c1, c2);
            }
        }

        for (int i = 0; i < n; i++) {
            if (visible[i]) {
                drawLabels(g2, mol.getAtom(i), labels[i], degree[i], level, px[i], py[i], colors[i], font, small);
            }
        }
        g2.dispose();
    }

    /** Draws the line in c1 up to its middle and in c2 from there. */
    private static void drawHalves(Graphics2D g, double x1, double y1, double x2, double y2, Color c1, Color c2) {
        if (c1.equals(c2)) {
            g.setColor(c1);
            g.draw(new Line2D.Double(x1, y1, x2, y2));
            return;
        }
        double mx = (x1 + x2) / 2;
        double my = (y1 + y2) / 2;
        g.setColor(c1);
        g.draw(new Line2D.Double(x1, y1, mx, my));
        g.setColor(c2);
        g.draw(new Line2D.Double(mx, my, x2, y2));
    }

    /**
     * Implicit hydrogens are shown at level 3 on every atom, from level 1 on heteroatoms and from
     * level 2 also on carbons with at most one bond.
     */
    private static boolean showsH(MolAtom a, int degree, int level) {
        boolean carbon = "C".equals(a.getSymbol());
        return a.getImplicitHcount() > 0
                && (level >= 3 || (level >= 1 && !carbon) || (level >= 2 && degree <= 1));
    }

    /**
     * The alias, or the symbol when the atom is not carbon, is charged, has no bonds or shows
     * implicit hydrogens; null for a plain skeleton carbon.
     */
    private static String label(MolAtom a, int degree, int level) {
        String alias = a.getAliasstr();
        if (alias != null && alias.length() > 0) {
            return alias;
        }
        if (!"C".equals(a.getSymbol()) || a.getCharge() != 0 || degree == 0 || showsH(a, degree, level)) {
            return a.getSymbol();
        }
        return null;
    }

    /**
     * Draws the label centred on the atom (an alias hides the hydrogens), then the hydrogens, the
     * charge and the extra label to its right.
     */
    private static void drawLabels(Graphics2D g, MolAtom a, String label, int degree, int level,
            double x, double y, Color color, Font font, Font small) {
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics(font);
        FontMetrics sfm = g.getFontMetrics(small);
        float base = (float) (y + (fm.getAscent() - fm.getDescent()) / 2.0);
        float end = (float) (x + fm.getHeight() * 0.3);
        if (label != null) {
            g.setFont(font);
            float left = (float) (x - fm.stringWidth(label) / 2.0);
            g.drawString(label, left, base);
            end = left + fm.stringWidth(label);
            String alias = a.getAliasstr();
            if ((alias == null || alias.length() == 0) && showsH(a, degree, level)) {
                g.drawString("H", end, base);
                end += fm.stringWidth("H");
                int h = a.getImplicitHcount();
                if (h > 1) {
                    g.setFont(small);
                    g.drawString(String.valueOf(h), end, base + sfm.getAscent() / 3f);
                    end += sfm.stringWidth(String.valueOf(h));
                }
            }
            int charge = a.getCharge();
            if (charge != 0) {
                String text = (Math.abs(charge) > 1 ? String.valueOf(Math.abs(charge)) : "")
                        + (charge > 0 ? "+" : "-");
                g.setFont(small);
                g.drawString(text, end, base - fm.getAscent() / 2f);
                end += sfm.stringWidth(text);
            }
        }
        String extra = a.getExtraLabel();
        if (extra != null && extra.length() > 0) {
            g.setFont(small);
            g.drawString(extra, end + 2, base + sfm.getAscent() / 2f);
        }
    }
}
