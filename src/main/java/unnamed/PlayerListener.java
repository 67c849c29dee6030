package unnamed;

import com.syrerix.mytv.EpisodePlayer;
import com.syrerix.mytv.R;

/**
 * EpisodePlayer's playback state listener: the play button shows play for opening and paused,
 * pause while playing, and stop once stopped, ended or failed, as in MoviePlayer.
 */
public final class PlayerListener implements PlaybackStateListener {
    public final EpisodePlayer activity;

    public PlayerListener(EpisodePlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(int state) {
        // Numbers outside 1 to 5 leave the button as it is.
        switch (state) {
            // Opening shows play, so pause appears only once playback has started.
            case 1:
            case 3:
                activity.playButton.setImageResource(R.drawable.player_play);
                break;
            case 2:
                activity.playButton.setImageResource(R.drawable.player_pause);
                break;
            case 4:
            case 5:
                activity.playButton.setImageResource(R.drawable.player_stop);
                break;
        }
    }
}
