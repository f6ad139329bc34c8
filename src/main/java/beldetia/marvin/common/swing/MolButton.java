package beldetia.marvin.common.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;

/**
 * A light button that paints itself: a push button (type 0) or a check box (type 1) with a text
 * for each state, or an image. Its mouse listeners get the mouse events; a check box toggles its
 * selection on a click before they run, so they see the new state.
 */
public class MolButton extends AbstractButton {
    private static final long serialVersionUID = 1L;

    /** Space between the border and the content. */
    private static final int INSET = 3;

    /** 0 push button, 1 check box. */
    private final int type;
    /** Texts of the unselected and the selected state. */
    private final String[] texts = new String[2];
    /** Tooltips of the unselected and the selected state. */
    private final String[] descriptions = new String[2];
    private Image image;
    /** 0 clickable image, 1 image without link, 2 button look. */
    private int style = 2;
    private boolean pressed;

    /**
     * Push button showing text.
     */
    public MolButton(String text) {
        this(text, 0);
    }

    /**
     * Button of the given type (0 push button, 1 check box) showing text.
     */
    public MolButton(String text, int type) {
        this.type = type;
        texts[0] = text;
        setModel(new DefaultButtonModel());
    }

    /**
     * Sets the text shown in the state state (0 unselected, 1 selected; the selected state shows
     * the unselected text while it has none).
     */
    public void setText(int state, String text) {
        texts[state] = text;
        revalidate();
        repaint();
    }

    /**
     * Sets the tooltips of the unselected and the selected state (null or "": none).
     */
    public void setDescriptions(String unselected, String selected) {
        // registers with the tooltip manager (or unregisters); runs before the fields change,
        // since setToolTipText compares with the old getToolTipText()
        String any = !isEmpty(unselected) ? unselected : selected;
        setToolTipText(isEmpty(any) ? null : any);
        descriptions[0] = unselected;
        descriptions[1] = selected;
    }

    @Override
    public String getToolTipText() {
        String description = descriptions[isSelected() ? 1 : 0];
        return isEmpty(description) ? null : description;
    }

    /**
     * Shows image (null: none) instead of the text.
     */
    public void setIcon(Image image) {
        this.image = image;
        revalidate();
        repaint();
    }

    /**
     * Sets the look: 0 a clickable image (hand cursor), 1 an image without link, 2 a button.
     */
    public void setStyle(int style) {
        this.style = style;
        setCursor(Cursor.getPredefinedCursor((style == 0) ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled()) {
            pressed = true;
            repaint();
        } else if (e.getID() == MouseEvent.MOUSE_RELEASED && pressed) {
            pressed = false;
            if (type == 1 && isEnabled() && contains(e.getPoint())) {
                setSelected(!isSelected());
            }
            repaint();
        }
        super.processMouseEvent(e);
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        if (image != null) {
            return new Dimension(Math.max(image.getWidth(this), 0), Math.max(image.getHeight(this), 0));
        }
        Font font = getFont();
        if (font == null) {
            return new Dimension(2 * INSET, 2 * INSET);
        }
        FontMetrics fm = getFontMetrics(font);
        int width = Math.max(fm.stringWidth(text(0)), fm.stringWidth(text(1)));
        if (type == 1) {
            width += fm.getAscent() + INSET;
        }
        return new Dimension(width + 4 * INSET, fm.getHeight() + 2 * INSET);
    }

    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, w, h);
        }
        if (image != null) {
            g.drawImage(image, (w - image.getWidth(this)) / 2, (h - image.getHeight(this)) / 2, this);
            return;
        }
        Font font = getFont();
        if (font == null) {
            return;
        }
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        String text = text(isSelected() ? 1 : 0);
        Color foreground = isEnabled() ? getForeground() : Color.GRAY;
        int baseline = (h - fm.getHeight()) / 2 + fm.getAscent();
        int x;
        if (type == 1) {
            // check box square as high as the capitals, then the text
            int box = fm.getAscent() - 2;
            int bx = INSET;
            int by = baseline - box;
            g.setColor(Color.WHITE);
            g.fillRect(bx, by, box, box);
            g.setColor(foreground);
            g.drawRect(bx, by, box, box);
            if (isSelected()) {
                g.drawLine(bx + 2, by + box / 2, bx + box / 2, by + box - 2);
                g.drawLine(bx + box / 2, by + box - 2, bx + box - 2, by + 2);
            }
            x = bx + box + 2 * INSET;
        } else {
            if (style == 2) {
                g.setColor(getBackground() != null ? getBackground() : Color.LIGHT_GRAY);
                g.fill3DRect(0, 0, w, h, !pressed);
            }
            x = (w - fm.stringWidth(text)) / 2;
        }
        g.setColor(foreground);
        g.drawString(text, x, baseline);
    }

    /**
     * The text of state (the unselected one when the state has none), never null.
     */
    private String text(int state) {
        String text = texts[state];
        if (text == null) {
            text = texts[0];
        }
        return (text != null) ? text : "";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
