package unnamed;

/**
 * Receives the playback state: 1 opening, 2 playing, 3 paused, 4 stopped, 5 ended or failed.
 */
public interface PlaybackStateListener {
    /**
     * State 5 covers both end and failure; the number alone does not tell them apart.
     */
    void onStateChanged(int state);
}
