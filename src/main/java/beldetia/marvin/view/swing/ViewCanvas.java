package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A molecule cell of a ViewPanel, or (made without a panel) a plain strip between cells. The
 * canvas draws its document with the record's painter; spinning rotates a copy of the main
 * molecule, so the stored document keeps its coordinates.
 */
@SuppressWarnings("serial")
public class ViewCanvas extends JComponent implements PropertyChangeListener {

    private static final Color SELECTED_BORDER = new Color(0, 90, 220);

    private ViewPanel panel;
    private MDocument document;
    /** The rotated copy shown while spinning, or null. */
    private MDocument shown;
    private MolPainter painter;
    private int index = -1;
    private DPoint3 center;
    private double reqScale;
    private int winmode;
    private boolean spinning;
    private boolean debug;
    private int animIndex;
    private transient Action windowAction;
    private transient MouseListener mouseHandler;
    private transient JPopupMenu popup;

    /** A plain strip, painted in its background colour when opaque. */
    public ViewCanvas() {
    }

    /** A molecule cell of the panel. */
    public ViewCanvas(ViewPanel panel) {
        this.panel = panel;
        setFocusable(true);
        initTransient();
    }

    /** The copy of a cell shown in its own window. */
    public ViewCanvas(ViewPanel panel, MDocument doc, MolPainter painter, int index) {
        this(panel);
        setWinmode(1);
        setDocument(doc, painter, index);
    }

    /** Makes the listeners and the window action again (they are not serialized). */
    public void initTransient() {
        if (panel == null) {
            return;
        }
        if (windowAction == null) {
            windowAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    panel.setWinmode(isInWin() ? 0 : 1, index);
                }
            };
            setWinmode(winmode); // names the action
        }
        if (mouseHandler == null) {
            mouseHandler = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    clicked(e);
                }

                public void mousePressed(MouseEvent e) {
                    showPopup(e);
                }

                public void mouseReleased(MouseEvent e) {
                    showPopup(e);
                }
            };
            addMouseListener(mouseHandler);
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    ViewHandler handler = panel.getViewHandler();
                    if (handler != null) {
                        handler.keyPressed(e.getKeyCode());
                    }
                }
            });
        }
    }

    /** Both the preferred and the minimum size, so a grid keeps its cells. */
    public void setReqSize(Dimension size) {
        setPreferredSize(size);
        setMinimumSize(size);
    }

    /**
     * Shows the document; a null painter is replaced by one the panel makes, and a painter without
     * bounds takes them from the document.
     */
    public synchronized void setDocument(MDocument doc, MolPainter painter, int index) {
        if (doc != document) {
            shown = null;
        }
        document = doc;
        this.index = index;
        if (painter == null && panel != null && doc != null) {
            painter = panel.createMolPainter(doc);
        }
        if (painter != null && doc != null && !painter.areBoundsSet()) {
            painter.setBoundsFor(doc);
        }
        this.painter = painter;
        repaint();
    }

    public MDocument getDocument() {
        return document;
    }

    public MolPainter getPainter() {
        return painter;
    }

    /** The point drawn at the middle; null or the origin: the middle of the painter's bounds. */
    public void setCenter(DPoint3 center) {
        this.center = center;
        repaint();
    }

    /**
     * Pixels per molecule unit. 0 or less: a cell in the grid uses its painter's scale when that
     * is positive; otherwise the molecule is fitted into the canvas.
     */
    public void setReqScale(double scale) {
        reqScale = scale;
        repaint();
    }

    /** 1: the canvas is shown in its own window, 0: in the grid. */
    public void setWinmode(int mode) {
        winmode = mode;
        if (windowAction != null) {
            windowAction.putValue(Action.NAME, mode == 1 ? "Close window" : "Show in window");
        }
    }

    public boolean isInWin() {
        return winmode == 1;
    }

    /** The action that shows the cell in its own window (or, in the window, puts it back). */
    public Action getWindowAction() {
        return windowAction;
    }

    /** Rotates the shown copy of the main molecule; the document is not changed. */
    public synchronized void transform(CTransform3D t) {
        if (document == null || document.getMainMoleculeGraph() == null) {
            return;
        }
        if (shown == null) {
            shown = new MDocument(document.getMainMoleculeGraph().cloneMolecule());
        }
        Molecule mol = shown.getMainMoleculeGraph();
        DPoint3 p = new DPoint3();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            p.x = a.getX();
            p.y = a.getY();
            p.z = a.getZ();
            t.transform(p);
            a.setXYZ(p.x, p.y, p.z);
        }
    }

    /**
     * Sets p to the mean of the shown atoms' coordinates, which a rotation about it keeps in
     * place (the origin when there are no atoms).
     */
    public synchronized void calcTransformedCenter(DPoint3 p) {
        MDocument doc = shown != null ? shown : document;
        Molecule mol = doc != null ? doc.getMainMoleculeGraph() : null;
        p.x = p.y = p.z = 0;
        int n = mol != null ? mol.getAtomCount() : 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            p.x += a.getX() / n;
            p.y += a.getY() / n;
            p.z += a.getZ() / n;
        }
    }

    /** Documents hold one structure: 1 frame, 0 without a document. */
    public int getAnimLength() {
        return document != null ? 1 : 0;
    }

    public int getAnimIndex() {
        return animIndex;
    }

    public void setAnimIndex(int i) {
        animIndex = i;
    }

    /**
     * "startrot" and "stoprot" tell the canvas whether it spins (the popup then offers the
     * spin commands); "debug" makes it draw its index in a corner.
     */
    public Object callback(String name, Object arg) {
        if ("startrot".equals(name)) {
            spinning = true;
        } else if ("stoprot".equals(name)) {
            spinning = false;
        } else if ("debug".equals(name)) {
            debug = true;
            repaint();
        }
        return null;
    }

    /** Drops the popup menu; the next popup trigger builds a new one. */
    public void removePopupMenu() {
        if (popup != null) {
            popup.setVisible(false);
            popup = null;
        }
    }

    public void removeFromListeners() {
        if (panel != null) {
            panel.removePropertyChangeListener(this);
        }
    }

    public void addNotify() {
        super.addNotify();
        if (panel != null) {
            panel.removePropertyChangeListener(this);
            panel.addPropertyChangeListener(this);
        }
    }

    public void removeNotify() {
        removeFromListeners();
        super.removeNotify();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        repaint();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
        if (panel == null || painter == null) {
            if (isOpaque() || panel != null) {
                g2.setColor(getBackground());
                g2.fill(r);
            }
            return;
        }
        synchronized (this) {
            // The painter's own scale is the cell scale; it is kept, since the grid cell and its
            // window share the painter.
            double cellScale = painter.getScale();
            double scale = reqScale > 0 ? reqScale : !isInWin() && cellScale > 0 ? cellScale
                    : painter.maxScale(r.getSize());
            boolean origin = center == null || (center.x == 0 && center.y == 0 && center.z == 0);
            painter.setScreen(r.getSize());
            painter.setScale(scale);
            if (shown != null) {
                copySetsAndSelection();
            }
            painter.paint(g2, shown != null ? shown : document, origin ? null : center, r);
            painter.setScale(cellScale);
        }
        if (debug) {
            g2.setColor(Color.gray);
            g2.drawString(String.valueOf(index), 2, g2.getFontMetrics().getAscent());
        }
        if (!isInWin() && index >= 0 && panel.getSelectedCellIndex() == index) {
            g2.setColor(SELECTED_BORDER);
            g2.drawRect(0, 0, r.width - 1, r.height - 1);
            g2.drawRect(1, 1, r.width - 3, r.height - 3);
        }
    }

    /** The rotated copy shows the sets and selection the document's atoms and bonds have now. */
    private void copySetsAndSelection() {
        Molecule from = document.getMainMoleculeGraph();
        Molecule to = shown.getMainMoleculeGraph();
        if (from == null || from.getAtomCount() != to.getAtomCount() || from.getBondCount() != to.getBondCount()) {
            return;
        }
        for (int i = 0; i < to.getAtomCount(); i++) {
            to.getAtom(i).setSetSeq(from.getAtom(i).getSetSeq());
            to.getAtom(i).setSelected(from.getAtom(i).isSelected());
        }
        for (int i = 0; i < to.getBondCount(); i++) {
            to.getBond(i).setSetSeq(from.getBond(i).getSetSeq());
        }
    }

    /** Selects the cell and passes the click on to the applet; a double click also to the panel. */
    private void clicked(MouseEvent e) {
        if (!isEnabled() || index < 0) {
            return;
        }
        requestFocusInWindow();
        panel.setSelectedCellIndex(index);
        if (panel.getApplet() instanceof MouseListener) {
            ((MouseListener) panel.getApplet()).mouseClicked(e);
        }
        if (e.getClickCount() == 2) {
            panel.doubleClick(index);
        }
    }

    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger() || !isEnabled()) {
            return;
        }
        popup = new JPopupMenu();
        popup.add(new JMenuItem(windowAction));
        popup.addSeparator();
        ImplicitHActions hActions = new ImplicitHActions(BasicActions.RESOURCES, panel);
        hActions.setSelectedIndex(3 - panel.painterCommon.getImplicitH());
        Action[] actions = hActions.getActions();
        for (int i = 0; i < actions.length; i++) {
            popup.add(new JRadioButtonMenuItem(actions[i]));
        }
        if (spinning) {
            popup.addSeparator();
            popup.add(new JMenuItem(new AbstractAction("Stop spin") {
                public void actionPerformed(ActionEvent ev) {
                    panel.callAnimator(new Object[] { Integer.valueOf(index), "stopSpin" });
                }
            }));
            popup.add(new JMenuItem(new AbstractAction("Quantize spin") {
                public void actionPerformed(ActionEvent ev) {
                    panel.callAnimator(new Object[] { Integer.valueOf(index), "quantSpin" });
                }
            }));
        }
        panel.addPopupItems(popup);
        popup.show(this, e.getX(), e.getY());
    }
}
