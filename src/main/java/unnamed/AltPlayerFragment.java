/*
 * setMediaSource only stores the URL; onResume then builds an ExoPlayer, attaches it to the
 * surface, prepares the URL and starts playing, and onPause releases it. While it runs,
 * ExoPlayer's callbacks update the loading bar and status image and forward a state number through
 * notifyState. The transport calls act only while a player exists, and the time getters give 0
 * without one. Because onResume is also part of MediaControl, a screen can call it again after
 * setting a new URL to reload.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.syrerix.mytv.R;

/**
 * Plays one URL through ExoPlayer on a SurfaceView. Like PlayerFragment, the player exists only
 * while the fragment is resumed, and its states reach the control listener as numbers 1 to 5.
 */
public class AltPlayerFragment extends Fragment implements MediaControl, Player.Listener {

    public SurfaceView surfaceView;
    public ProgressBar loadingBar;
    public ImageView statusImage;
    public ExoPlayer player = null;
    public String mediaUrl = null;
    /**
     * -1 until setMediaSource supplies a source index.
     */
    public int mediaIndex = -1;
    public PlaybackStateListener controlListener;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated layout must hold the loading, video_status and video_view views; both
        // overlays start hidden until playback events show them.
        View view = layoutInflater.inflate(R.layout.player_vlc, viewGroup, false);
        loadingBar = view.findViewById(R.id.loading);
        statusImage = view.findViewById(R.id.video_status);
        surfaceView = view.findViewById(R.id.video_view);
        loadingBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
        // Keeps the screen awake while the surface is shown, so long playback does not dim it.
        surfaceView.getHolder().setKeepScreenOn(true);
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // As in PlayerFragment, nothing is built before a URL is set and the surface exists.
        if (mediaUrl != null && surfaceView != null) {
            // A player can still exist here when a screen calls onResume directly to load a new
            // URL, so it is released first and two never decode at once.
            if (player != null) {
                player.release();
            }
            player = new ExoPlayer.Builder(requireContext()).build();
            // Added before prepare so the first buffering state already reaches
            // onPlaybackStateChanged.
            player.addListener(this);
            player.setVideoSurfaceView(surfaceView);
            player.setMediaItem(MediaItem.fromUri(mediaUrl));
            player.prepare();
            player.play();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (player != null) {
            // Detached before release so no further callbacks reach the views or the control
            // listener.
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                loadingBar.setVisibility(View.VISIBLE);
                notifyState(1);
                break;
            case Player.STATE_READY:
                loadingBar.setVisibility(View.GONE);
                statusImage.setVisibility(View.GONE);
                // Example: ready with playWhenReady true reports 2, playing; ready but paused
                // reports 3.
                notifyState(player.getPlayWhenReady() ? 2 : 3);
                break;
            case Player.STATE_ENDED:
                loadingBar.setVisibility(View.GONE);
                notifyState(5);
                break;
            // STATE_IDLE, reached after stop or release, reports nothing here.
            default:
                break;
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        // Only reported while ready, so the pause in playing that buffering causes keeps the 1
        // already sent instead of flipping to 3.
        if (player.getPlaybackState() == Player.STATE_READY) {
            notifyState(isPlaying ? 2 : 3);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        loadingBar.setVisibility(View.GONE);
        // Shows the error image over the video; it stays until the next ready state hides it.
        statusImage.setImageResource(R.drawable.player_error);
        statusImage.setVisibility(View.VISIBLE);
        notifyState(5);
    }

    private void notifyState(int state) {
        if (controlListener != null) {
            controlListener.onStateChanged(state);
        }
    }

    @Override
    public final void setMediaSource(int sourceIndex, String mediaUrl) {
        this.mediaUrl = mediaUrl;
        this.mediaIndex = sourceIndex;
    }

    @Override
    public final void play() {
        if (player != null) {
            player.play();
        }
    }

    @Override
    public final void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public final void stop() {
        if (player != null) {
            player.stop();
            // Sent here because stop moves ExoPlayer to idle, which onPlaybackStateChanged
            // ignores.
            notifyState(4);
        }
    }

    @Override
    public final void seekTo(long requestedtime) {
        if (player != null) {
            // Negative requests are clamped to 0, e.g. a rewind by 10000 ms at 3000 ms seeks to 0.
            player.seekTo(Math.max(0, requestedtime));
        }
    }

    @Override
    public final void setAspectRatio(int outputWidth, int outputHeight) {
        // ExoPlayer keeps the video's own ratio inside the surface.
    }

    @Override
    public final boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public final void setControlListener(PlaybackStateListener playbackStateListener) {
        this.controlListener = playbackStateListener;
    }

    @Override
    public final long getLength() {
        // getDuration is negative while the length is unknown, as for live streams, so it is
        // clamped to 0.
        return player != null ? Math.max(0, player.getDuration()) : 0L;
    }

    @Override
    public final long getTime() {
        // The position in milliseconds, or 0 without a player.
        return player != null ? player.getCurrentPosition() : 0L;
    }
}
