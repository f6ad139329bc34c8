package beldetia.marvin.util;

/**
 * An object that answers named calls, as the loadable windows do.
 */
public interface CallbackIface {
    /**
     * Performs the call name with the argument arg and returns its result (null when none).
     */
    Object callback(String name, Object arg);
}
