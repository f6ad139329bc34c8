package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.applet.TestHost;
import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A spinning cell, as the "animate" parameter starts it. Runs under xvfb-run. */
public class MViewAnimatorTest {

    /** The pixels of cell 0 as it is drawn now. */
    private static int[] pixels(TestHost host) throws Exception {
        ViewCanvas c = host.panel().getCanvas(0);
        int[][] px = new int[1][];
        SwingUtilities.invokeAndWait(() -> {
            BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            c.paint(g);
            g.dispose();
            px[0] = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        });
        return px[0];
    }

    /** Whether cell 0 is drawn otherwise within three seconds. */
    private static boolean turns(TestHost host) throws Exception {
        int[] first = pixels(host);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            if (!Arrays.equals(first, pixels(host))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void animatedCellTurnsUntilItsSpinIsStoppedAndAgainOnceItIsReset() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cell0", "|CCO");
        params.put("animate", "0");
        TestHost host = new TestHost(params);
        try {
            host.show(300, 300);
            assertTrue("the molecule does not turn", turns(host));

            // what the popup's "Stop spin" does; the step under way ends within a frame (10 fps)
            host.panel().callAnimator(new Object[] { Integer.valueOf(0), "stopSpin" });
            Thread.sleep(300);
            int[] stopped = pixels(host);
            Thread.sleep(400);
            assertArrayEquals(stopped, pixels(host));
            assertEquals("0", host.panel().getAnimated());

            // no spin of its own: the default spin again
            host.panel().callAnimator(new Object[] { Integer.valueOf(0), null });
            assertTrue("the molecule does not turn again", turns(host));
        } finally {
            host.destroy();
        }
    }
}
