/*
 * Bounds each blocking socket call. enter schedules a task on a shared timer that sets timedOut
 * and closes the socket after timeoutMillis. exit cancels that task and, if it already fired,
 * returns an InterruptedIOException that carries the call's own failure as its cause. Callers pair
 * enter before the call with exit after it; with timeoutMillis at 0 or below, nothing is
 * scheduled.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * A timeout that closes its socket when a call outlasts timeoutMillis, so the blocked read or
 * write fails.
 */
public final class SocketTimeout extends SourceOptions {
    /**
     * Daemon thread, so pending timeouts never keep the JVM alive.
     */
    public static final Timer WATCHDOG = new Timer("socket timeouts", true);

    public final Socket socket;
    /**
     * Volatile because the timer thread writes it while exit reads it.
     */
    public volatile boolean timedOut;
    private TimerTask pending;

    public SocketTimeout(Socket socket) {
        this.socket = socket;
    }

    @Override
    public synchronized void enter() {
        timedOut = false;
        if (timeoutMillis > 0) {
            pending = new TimerTask() {
                @Override
                public void run() {
                    timedOut = true;
                    try {
                        socket.close();
                    } catch (IOException e) {
                        SocketStreams.LOG.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
                    }
                }
            };
            WATCHDOG.schedule(pending, timeoutMillis);
        }
    }

    @Override
    public synchronized IOException exit(IOException cause) {
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
        if (!timedOut) {
            return cause;
        }
        InterruptedIOException timeout = new InterruptedIOException("timeout");
        if (cause != null) {
            timeout.initCause(cause);
        }
        return timeout;
    }
}
