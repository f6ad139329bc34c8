package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows the progress of a long operation in a dialog with a Cancel button. The dialog appears
 * only when the operation still runs a second after its first progress report; {@link #close()}
 * ends the operation and hides it, and the next report starts a new one. After Cancel,
 * {@link #isCanceled()} stays true.
 */
public class MDialogProgressMonitor implements MProgressMonitor {

    /** Milliseconds before the dialog appears. */
    private static final int DELAY = 1000;
    /** Milliseconds between refreshes of the shown dialog. */
    private static final int REFRESH = 200;

    private final Component parent;
    private final String title;
    private volatile boolean canceled = false;
    private volatile int maximum = 0;
    private volatile int progress = 0;
    private volatile String note = "";
    /** Runs on the event thread: shows the dialog, then refreshes it. Null when idle. */
    private Timer timer;
    /** Touched on the event thread only. */
    private JDialog dialog;
    private JProgressBar bar;
    private JLabel noteLabel;

    /**
     * @param parent the component the dialog belongs to; can be null
     * @param title  the title of the dialog
     */
    public MDialogProgressMonitor(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setMaximum(int max) {
        maximum = max;
        started();
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        started();
    }

    @Override
    public void setNote(String note) {
        this.note = note;
        started();
    }

    @Override
    public synchronized void close() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        EventQueue.invokeLater(this::hideDialog);
    }

    /** Starts the delay of the dialog at the first report of an operation. */
    private synchronized void started() {
        if (timer == null && !canceled) {
            timer = new Timer(REFRESH, e -> refresh());
            timer.setInitialDelay(DELAY);
            timer.start();
        }
    }

    private void refresh() {
        synchronized (this) {
            if (timer == null) {
                return;
            }
        }
        if (dialog == null) {
            Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
            dialog = new JDialog(owner, title);
            bar = new JProgressBar();
            noteLabel = new JLabel(" ");
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> {
                canceled = true;
                close();
            });
            JPanel p = new JPanel(new BorderLayout(8, 8));
            p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            p.add(noteLabel, BorderLayout.NORTH);
            p.add(bar, BorderLayout.CENTER);
            JPanel south = new JPanel();
            south.add(cancel);
            p.add(south, BorderLayout.SOUTH);
            dialog.setContentPane(p);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }
        bar.setMaximum(maximum);
        bar.setValue(progress);
        noteLabel.setText(note);
        if (!dialog.isVisible()) {
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
        }
    }

    private void hideDialog() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }
}
