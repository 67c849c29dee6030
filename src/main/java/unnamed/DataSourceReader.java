/*
 * Only EOFException needs handling by callers, marking a stream that ended early. Example: the
 * bytes 00 00 01 00 read as the int 256.
 */
package unnamed;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads big-endian ints and whole byte arrays. A stream that ends early throws EOFException; any
 * other failure is unchecked.
 */
public final class DataSourceReader implements Closeable {
    public final DataInputStream data;

    public DataSourceReader(InputStream source) {
        this.data = new DataInputStream(source);
    }

    public int readInt() throws EOFException {
        try {
            return data.readInt();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void readFully(byte[] bytes) throws EOFException {
        try {
            // Blocks until the whole array is filled; a zero-length array reads nothing.
            data.readFully(bytes);
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the DataInputStream also closes the source stream given to the constructor.
        data.close();
    }
}
