package beldetia.license;

/**
 * Thrown when a feature needs a licence that is not available.
 */
public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
