package beldetia.license;

/**
 * Stand-in for the licence server, which is not part of this project: it refuses every licence,
 * so every licensed feature (such as generated names) stays off.
 */
public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Always false: no licence is ever granted.
     */
    public boolean isLicensed(String name) {
        return false;
    }
}
