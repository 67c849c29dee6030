package unnamed;

/**
 * A socket's sink with the timeout that guards it.
 */
public final class SocketSinkPair {
    public final SocketTimeout timeout;
    public final SocketSink sink;

    public SocketSinkPair(SocketTimeout timeout, SocketSink sink) {
        this.timeout = timeout;
        this.sink = sink;
    }
}
