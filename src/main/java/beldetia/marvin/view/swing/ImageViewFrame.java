package beldetia.marvin.view.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * A window showing one full-size image; it is hidden on close so that it can be shown again.
 */
@SuppressWarnings("serial")
public class ImageViewFrame extends JFrame implements CallbackIface {

    public ImageViewFrame() {
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }

    /** "init" with { image, panel, title, null }: shows the image under that title. */
    public Object callback(String name, Object arg) {
        if ("init".equals(name)) {
            Object[] args = (Object[]) arg;
            setTitle(args[2] != null ? args[2].toString() : "");
            getContentPane().removeAll();
            JLabel label = new JLabel();
            if (args[0] != null) {
                label.setIcon(new ImageIcon((Image) args[0]));
            }
            getContentPane().add(new JScrollPane(label));
            pack();
        }
        return null;
    }
}
