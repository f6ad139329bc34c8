package beldetia.marvin.io;

/** A molecule could not be written in the asked format. */
public class MolExportException extends Exception {

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
