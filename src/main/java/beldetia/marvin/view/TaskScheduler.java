package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs tasks in the background, one at a time.
 */
public interface TaskScheduler {

    /**
     * Queues the task; a higher priority runs earlier.
     */
    void invokeLater(Runnable task, int priority);

    /**
     * Runs the task in the background and waits until it has finished.
     * @throws InvocationTargetException wrapping what the task threw
     */
    void invokeAndWait(Runnable task) throws InterruptedException, InvocationTargetException;

    /**
     * Waits until every queued task has finished.
     */
    void waitForAll() throws InterruptedException;
}
