/*
 * Each LibVLC event is mapped to one state number and forwarded to the fragment's control
 * listener; unlisted event types return early without notifying. It writes the fragment's views
 * and reconnectState directly.
 */
package unnamed;

import android.view.View;

import org.videolan.libvlc.MediaPlayer;

/**
 * Turns LibVLC's events into the playback states of PlaybackStateListener, shows the loading bar
 * while a stream opens, and on an error shows the status image and starts the reconnect timer with
 * the next of its five steps.
 */
public final class PlayerEventListener implements MediaPlayer.EventListener {
    public final PlayerFragment fragment;

    public PlayerEventListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        int state;
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                fragment.loadingBar.setVisibility(View.VISIBLE);
                state = 1;
                break;
            case MediaPlayer.Event.Playing:
                fragment.loadingBar.setVisibility(View.GONE);
                fragment.statusImage.setVisibility(View.GONE);
                // Reset on successful playback, so the next error starts the reconnect steps again
                // at 1.
                fragment.reconnectState = 0;
                state = 2;
                break;
            case MediaPlayer.Event.Paused:
                state = 3;
                break;
            case MediaPlayer.Event.Stopped:
                fragment.loadingBar.setVisibility(View.GONE);
                state = 4;
                break;
            case MediaPlayer.Event.EndReached:
                fragment.loadingBar.setVisibility(View.GONE);
                state = 5;
                break;
            case MediaPlayer.Event.EncounteredError:
                fragment.loadingBar.setVisibility(View.GONE);
                fragment.statusImage.setVisibility(View.VISIBLE);
                // Cycles 1 to 5: 0 becomes 1, 4 becomes 5, and 5 wraps back to 1.
                fragment.reconnectState = fragment.reconnectState % 5 + 1;
                // Cancelled first so a countdown already running restarts from its full length
                // instead of finishing early.
                fragment.reconnectTimer.cancel();
                fragment.reconnectTimer.start();
                state = 5;
                break;
            default:
                // No state is forwarded for other event types.
                return;
        }
        if (fragment.controlListener != null) {
            fragment.controlListener.onStateChanged(state);
        }
    }
}
