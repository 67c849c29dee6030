package unnamed;

/**
 * A socket's source with the timeout that guards it.
 */
public final class SocketSourcePair {
    public final SocketTimeout timeout;
    public final SocketSource source;

    /**
     * Pairs source with the timeout whose watchdog closes the socket under it.
     */
    public SocketSourcePair(SocketTimeout timeout, SocketSource source) {
        this.timeout = timeout;
        this.source = source;
    }
}
