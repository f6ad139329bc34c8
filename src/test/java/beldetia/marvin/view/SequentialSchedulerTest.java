/*
 * Checks a scheduler that runs tasks one at a time on its own thread. A task held by a latch
 * blocks that thread while prioritised tasks queue up behind it. The test then shows that
 * invokeAndWait blocks its caller until its task has run, and that its task runs ahead of the
 * queued ones. A task's exception reaches the caller wrapped, and later tasks still run.
 */
package beldetia.marvin.view;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SequentialSchedulerTest {

    @Test
    public void higherPriorityFirstAndInvokeAndWaitWaits() throws Exception {
        final SequentialScheduler s = new SequentialScheduler();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // The gate task occupies the only task thread, so the five tasks below wait in the queue
        // instead of running as they arrive.
        s.invokeLater(() -> {
            started.countDown();
            try {
                gate.await();
            } catch (InterruptedException ex) {
            }
        }, 0, "gate");
        // Waiting here makes sure the gate task is already running rather than sitting in the
        // queue with the others.
        started.await();
        for (final String name : new String[] {"low1", "high1", "mid", "high2", "low2"}) {
            // Names starting with "high" get 5, "mid" gets 3, the rest get 1. Equal priorities
            // keep queue order, so high1 comes before high2 and low1 before low2.
            int prio = name.startsWith("high") ? 5 : name.equals("mid") ? 3 : 1;
            s.invokeLater(() -> order.add(name), prio, name);
        }
        // Releases the gate from another thread after about 300 ms, because the test thread is
        // about to block inside invokeAndWait.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
            }
            gate.countDown();
        }).start();
        final boolean[] onTaskThread = new boolean[1];
        long t0 = System.currentTimeMillis();
        s.invokeAndWait(() -> {
            onTaskThread[0] = s.isTaskThread();
            order.add("waited");
        });
        // The lower bound of 250 leaves slack under the 300 ms sleep for coarse clocks.
        assertTrue(System.currentTimeMillis() - t0 >= 250);
        assertTrue(onTaskThread[0]);
        assertFalse(s.isTaskThread());
        // it ran before returning, and before the tasks queued earlier
        assertEquals("waited", order.get(0));
        // Returns once the queue has drained, so the whole order can be read.
        s.waitForAll();
        assertEquals("[waited, high1, high2, mid, low1, low2]", order.toString());
    }

    @Test
    public void invokeAndWaitPassesTheTasksException() throws InterruptedException {
        SequentialScheduler s = new SequentialScheduler();
        try {
            s.invokeAndWait(() -> {
                throw new IllegalStateException("bad");
            });
            fail();
        } catch (InvocationTargetException ex) {
            assertEquals("bad", ex.getCause().getMessage());
        }
        final boolean[] ran = new boolean[1];
        // A task queued after the failure still runs, so the task thread outlives a thrown
        // exception.
        s.invokeLater(() -> ran[0] = true, 0, "after the failure");
        s.waitForAll();
        assertTrue(ran[0]);
    }
}
