package unnamed;

/**
 * The release of DrmSessionReference.EMPTY: there is nothing to release.
 */
public final class PlayerRelease {
    /**
     * Empty on purpose; any number of calls does nothing.
     */
    public static void release() {
    }
}
