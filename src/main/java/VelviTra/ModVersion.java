/*
 * Holds the mod version string as a constant in a holder that cannot be instantiated.
 */
package VelviTra;

/**
 * The mod version string.
 */
public final class ModVersion {

    public static final String VERSION = "2.0.4";

    private ModVersion() {
    }
}
