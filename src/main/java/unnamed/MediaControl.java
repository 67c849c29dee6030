package unnamed;

/**
 * What the player screens call on a player fragment, whichever engine Global.getPlayer chose.
 */
public interface MediaControl {

    void setMediaSource(int sourceIndex, String mediaUrl);

    void onResume();

    void play();

    void pause();

    void stop();

    /**
     * AltPlayerFragment takes milliseconds and clamps negative times to 0.
     */
    void seekTo(long requestedtime);

    void setAspectRatio(int outputWidth, int outputHeight);

    boolean isPlaying();

    void setControlListener(PlaybackStateListener playbackStateListener);

    long getLength();

    long getTime();
}
