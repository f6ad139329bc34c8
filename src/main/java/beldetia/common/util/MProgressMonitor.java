package beldetia.common.util;

/**
 * Progress of a long operation, and the user's request to cancel it.
 */
public interface MProgressMonitor {

    /**
     * @return true once the user has asked to stop the operation
     */
    boolean isCanceled();

    void setMaximum(int max);

    void setProgress(int progress);

    void setNote(String note);

    /**
     * Ends the display of the progress (the operation is over).
     */
    void close();
}
