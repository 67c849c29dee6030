/*
 * Counts down while the info bar is visible, refreshing the elapsed time, total duration and
 * progress bar from MoviePlayer's player on each tick, then hiding the bar when the count ends. It
 * reads and writes the activity's public fields directly, so player, the text views and the
 * progress bar must be set before it starts.
 */
package com.syrerix.mytv;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.view.View;

import unnamed.MediaControl;

public class HideInfoTimer extends CountDownTimer {
    private final MoviePlayer moviePlayer;
    public HideInfoTimer(MoviePlayer moviePlayer, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.moviePlayer = moviePlayer;
    }
    @Override
    public void onFinish() {
        moviePlayer.hideInfoTimer.cancel();
        moviePlayer.infoBar.setVisibility(View.GONE);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onTick(long millisUntilFinished) {
        MediaControl player = moviePlayer.player;
        long currentTimeInSeconds = player.getTime() / 1000;
        long totalDurationInSeconds = player.getLength() / 1000;
        // Lengths of an hour or more get an hours field. For example, 3725 s shows as 1:02:05 and
        // 125 s as 02:05.
        if (totalDurationInSeconds >= 3600)
            moviePlayer.durationText.setText(String.format("%d:%02d:%02d",
                totalDurationInSeconds / 3600, (totalDurationInSeconds / 60) % 60, totalDurationInSeconds % 60));
        else
            moviePlayer.durationText.setText(String.format("%02d:%02d",
                (totalDurationInSeconds / 60) % 60, totalDurationInSeconds % 60));
        if (currentTimeInSeconds >= 3600)
            moviePlayer.currentTimeText.setText(String.format("%d:%02d:%02d",
                currentTimeInSeconds / 3600, (currentTimeInSeconds / 60) % 60, currentTimeInSeconds % 60));
        else
            moviePlayer.currentTimeText.setText(String.format("%02d:%02d",
                (currentTimeInSeconds / 60) % 60, currentTimeInSeconds % 60));
        // Skipped while the length is zero or unknown, which avoids dividing by zero. For example,
        // 90 s of 360 s gives 25.
        if (totalDurationInSeconds > 0) {
            int progressPercentage = (int) ((currentTimeInSeconds * 100) / totalDurationInSeconds);
            moviePlayer.progressBar.setProgress(progressPercentage);
        }
    }
}
