/*
 * Every write goes through the bulk write, which calls options.enter before writing and
 * options.exit after it, so each call is timed once.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream whose writes and flushes run under its options' timeout.
 */
public final class SocketSink extends FilterOutputStream {
    public final SourceOptions options;

    public SocketSink(OutputStream out, SourceOptions options) {
        super(out);
        this.options = options;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte is sent as a one-byte array so it is timed like any other write.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        options.enter();
        try {
            out.write(buffer, offset, count);
        } catch (IOException e) {
            // A failed write hands its exception to exit, and whatever exit returns is thrown.
            throw options.exit(e);
        }
        // On success exit gets null; a non-null result is thrown even though the write itself
        // returned.
        IOException timeout = options.exit(null);
        if (timeout != null) {
            throw timeout;
        }
    }
}
