package unnamed;

import org.videolan.libvlc.MediaPlayer;

/**
 * Swallows every event; PlayerFragment puts it in place while it stops the player.
 */
public final class NoopPlayerEventListener implements MediaPlayer.EventListener {
    @Override
    public void onEvent(MediaPlayer.Event event) {
    }
}
