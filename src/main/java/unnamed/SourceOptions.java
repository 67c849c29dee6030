package unnamed;

import java.io.IOException;

/**
 * The options of a source or a sink: a timeout in milliseconds, 0 for none. enter and exit bracket
 * each blocking call; this base class lets calls wait for ever.
 */
public class SourceOptions {
    /**
     * Milliseconds. SocketTimeout schedules a watchdog only when this is above 0.
     */
    public long timeoutMillis;

    /**
     * Returns this, so the setting can be chained.
     */
    public SourceOptions timeout(long millis) {
        this.timeoutMillis = millis;
        return this;
    }

    public void enter() {
    }

    /**
     * Turns the failure of a call that the timeout cut short into an IOException that says so.
     */
    public IOException exit(IOException cause) {
        return cause;
    }
}
