package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Inflates a gzip stream. The header is read on the first read, so building one reads nothing.
 */
public final class GzipSourceReader extends InputStream {
    public final InputStream source;
    private GZIPInputStream inflater;

    public GzipSourceReader(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masked to 0 to 255 so a 0xFF byte is not taken for end of stream (-1).
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (inflater == null) {
            // GZIPInputStream's constructor reads the header, so a malformed header fails on this
            // first read.
            inflater = new GZIPInputStream(source);
        }
        return inflater.read(buffer, offset, count);
    }

    @Override
    public void close() throws IOException {
        // Closes the source directly, which works even when no read ever built the inflater.
        source.close();
    }
}
