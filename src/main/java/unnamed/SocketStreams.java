/*
 * Wraps one side of a socket, input or output, in a stream wrapper and returns it paired with a
 * SocketTimeout built for the same socket. A null socket, or a null stream from it, raises
 * IllegalArgumentException, while IOException from fetching the stream passes to the caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

public final class SocketStreams {

    public static final Logger LOG = Logger.getLogger(SocketStreams.class.getName());

    public static SocketSourcePair openSource(Socket socket) throws IOException {

        if (socket == null) {
            throw new IllegalArgumentException("socket == null");
        }

        // Each call builds its own timeout, so a source and a sink from one socket hold separate
        // timeout objects.
        SocketTimeout timeout = new SocketTimeout(socket);
        InputStream inputStream = socket.getInputStream();

        if (inputStream == null) {
            throw new IllegalArgumentException("in == null");
        }

        SocketSource source = new SocketSource(inputStream, timeout);

        return new SocketSourcePair(timeout, source);
    }

    public static SocketSinkPair openSink(Socket socket) throws IOException {

        if (socket == null) {
            throw new IllegalArgumentException("socket == null");
        }

        SocketTimeout timeout = new SocketTimeout(socket);
        OutputStream outputStream = socket.getOutputStream();

        if(outputStream == null) {
            throw new IllegalArgumentException("out == null");
        }

        SocketSink sink = new SocketSink(outputStream, timeout);

        return new SocketSinkPair(timeout, sink);
    }
}
