package unnamed;

import android.view.View;

/**
 * Keeps LibVLC's video output the size of the surface whenever the surface is laid out again.
 */
public final class VideoLayoutListener implements View.OnLayoutChangeListener {
    public final PlayerFragment fragment;

    public VideoLayoutListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height resizes the output. A move alone is skipped, and
        // nothing happens while there is no player.
        if (fragment.mediaPlayer != null && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
            fragment.mediaPlayer.getVLCVout().setWindowSize(right - left, bottom - top);
        }
    }
}
