package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs queued tasks one at a time on a background thread, higher priority first and, within
 * one priority, in the order they were queued. The thread is a daemon started when a task is
 * queued; it ends when the queue is empty, so the scheduler never needs to be stopped.
 */
public class SequentialScheduler {

    /** A queued task. */
    private static class Entry implements Comparable<Entry> {
        final Runnable task;
        final int priority;
        final String name;
        final long seq;

        Entry(Runnable task, int priority, String name, long seq) {
            this.task = task;
            this.priority = priority;
            this.name = name;
            this.seq = seq;
        }

        @Override
        public int compareTo(Entry o) {
            // Higher priority first; equal priorities keep the queueing order.
            if (priority != o.priority) {
                return priority > o.priority ? -1 : 1;
            }
            return Long.compare(seq, o.seq);
        }
    }

    private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
    private long seq = 0;
    /** The thread running the tasks; null while the queue is empty. */
    private Thread thread;
    private volatile boolean debug = false;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Queues a task.
     * @param task     the task
     * @param priority tasks with a higher priority run earlier
     * @param name     the name printed in debug mode
     */
    public synchronized void invokeLater(Runnable task, int priority, String name) {
        queue.add(new Entry(task, priority, name, seq++));
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTasks();
                }
            }, "SequentialScheduler");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Runs the task before the other queued tasks and waits until it has finished. On the task
     * thread it runs at once.
     * @throws InvocationTargetException wrapping what the task threw
     */
    public void invokeAndWait(Runnable task) throws InterruptedException, InvocationTargetException {
        FutureTask<Object> future = new FutureTask<Object>(task, null);
        if (isTaskThread()) {
            future.run();
        } else {
            invokeLater(future, Integer.MAX_VALUE, "invokeAndWait");
        }
        try {
            future.get();
        } catch (ExecutionException ex) {
            throw new InvocationTargetException(ex.getCause());
        }
    }

    /**
     * Waits until the queue is empty and no task runs. Must not be called from a task.
     */
    public synchronized void waitForAll() throws InterruptedException {
        while (thread != null) {
            wait();
        }
    }

    /**
     * @return true if the current thread is the one running the tasks
     */
    public synchronized boolean isTaskThread() {
        return Thread.currentThread() == thread;
    }

    private void runTasks() {
        while (true) {
            Entry e;
            synchronized (this) {
                e = queue.poll();
                if (e == null) {
                    thread = null;
                    notifyAll();
                    return;
                }
            }
            if (debug) {
                System.err.println("SequentialScheduler: " + e.name + " (priority " + e.priority + ")");
            }
            try {
                e.task.run();
            } catch (Throwable ex) {
                // A failing task must not stop the ones queued after it.
                ex.printStackTrace();
            }
        }
    }
}
