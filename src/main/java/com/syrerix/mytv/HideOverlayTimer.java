/*
 * Hides the volume and brightness overlay when the countdown ends. Ticks do nothing, so restarting
 * the timer after each change keeps the overlay up until changes stop.
 */
package com.syrerix.mytv;

import android.os.CountDownTimer;
import android.view.View;

public class HideOverlayTimer extends CountDownTimer {
    private final MoviePlayer moviePlayer;
    public HideOverlayTimer(MoviePlayer moviePlayer, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.moviePlayer = moviePlayer;
    }
    @Override
    public void onFinish() {
        moviePlayer.overlayView.setVisibility(View.GONE);
    }
    @Override
    public void onTick(long millisUntilFinished) { }
}
