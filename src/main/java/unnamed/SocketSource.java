/*
 * Each bulk read calls options.enter before reading and options.exit after it; the single-byte
 * read goes through that same path.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose reads run under its options' timeout.
 */
public final class SocketSource extends FilterInputStream {
    public final SourceOptions options;

    public SocketSource(InputStream in, SourceOptions options) {
        super(in);
        this.options = options;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Returns -1 at the end of the stream, else the byte as 0 to 255; the mask keeps byte 0xFF
        // from being read as -1.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        options.enter();
        int read;
        try {
            read = in.read(buffer, offset, count);
        } catch (IOException e) {
            // A failed read hands its exception to exit, and whatever exit returns is thrown.
            throw options.exit(e);
        }
        // On success exit gets null; a non-null result is thrown even though bytes were read.
        IOException timeout = options.exit(null);
        if (timeout != null) {
            throw timeout;
        }
        // The count from the wrapped stream, -1 at its end.
        return read;
    }
}
