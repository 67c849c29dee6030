/*
 * Plays one movie full screen. It reads a type code and a serialized Movie from the launching
 * intent and closes unless both are acceptable. It then puts the shared player fragment into the
 * video container and starts the movie's URL. Taps, buttons and keys show an info bar, which
 * HideInfoTimer refreshes every 500 ms and hides after 5 s. Vertical swipes on the right quarter
 * of the screen change media volume, and on the left quarter window brightness; HideOverlayTimer
 * hides the overlay 1.5 s after the last change. Both timers work through this activity's public
 * fields.
 */
package com.syrerix.mytv;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Movie;

import unnamed.MediaControl;

public class MoviePlayer extends AppCompatActivity {

    /**
     * Stays -1 until onCreate reads the TYPE extra.
     */
    public int type = -1;
    public Movie movie;
    public MediaControl player;
    public FrameLayout videoContainer;
    public LinearLayout infoBar;
    public TextView currentTimeText, durationText;
    public SeekBar progressBar;
    public TextView movieName;
    public ImageView movieLogo;
    public ImageView playButton;
    public HideInfoTimer hideInfoTimer;
    public HideOverlayTimer hideOverlayTimer;

    /**
     * Cancelling before starting restarts the 5 s countdown, so each call keeps the bar up another
     * 5 s from now. hideInfoTimer must already exist, which is why onCreate creates it before any
     * listener can call this.
     */
    public void showControls() {
        hideInfoTimer.cancel();
        infoBar.setVisibility(View.VISIBLE);
        hideInfoTimer.start();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("TYPE", -1);
        // Only type 2 is accepted here, and the same type is passed to setMediaSource.
        if (type!=2) {
            finish();
            return;
        }
        // From API 33 the class-checked overload is used; older versions need the cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            movie = getIntent().getSerializableExtra("MOVIE", Movie.class);
        else
            movie = (Movie) getIntent().getSerializableExtra("MOVIE");
        if (movie == null) {
            finish();
            return;
        }
        setContentView(R.layout.movie_player);
        // get views
        videoContainer = findViewById(R.id.videoContainer);
        infoBar = findViewById(R.id.info_bar);
        currentTimeText = findViewById(R.id.tvVideoCurrent);
        currentTimeText.setText("");
        durationText = findViewById(R.id.tvVideoDuration);
        durationText.setText("");
        progressBar = findViewById(R.id.sbPlayerProgress);
        progressBar.setProgress(0);
        movieName = findViewById(R.id.movie_name);
        movieLogo = findViewById(R.id.movie_logo);
        // create timer
        hideInfoTimer = new HideInfoTimer(this, 5000, 500);
        // set texts and logo
        movieName.setText(movie.title);
        Glide.with(this).load(movie.image).into(movieLogo);
        videoContainer.setOnClickListener(v -> {
            showControls();
        });
        // add onClick action to the play button
        playButton = findViewById(R.id.btnPlay);
        playButton.setOnClickListener(v -> {
            if (player != null) {
                if (player.isPlaying()) player.pause();
                else  player.play();
            }});
        // get the wanted player
        player = Global.getPlayer();
        // add the player
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.videoContainer, (Fragment) player).commit();
        // start the player
        player.setMediaSource(type, movie.url);
        player.onResume();
        // update the play button icon on playback state changes
        player.setControlListener(playbackState -> {
            switch (playbackState) {
                case 1:
                    playButton.setImageResource(R.drawable.player_play);
                    break;
                case 2:
                    playButton.setImageResource(R.drawable.player_pause);
                    break;
                case 3:
                    playButton.setImageResource(R.drawable.player_play);
                    break;
                case 4:
                case 5:
                    playButton.setImageResource(R.drawable.player_stop);
                    break;
            }
        }) ;
        // set volume control
        overlayView = findViewById(R.id.operation_volume_brightness);
        operationPercent = findViewById(R.id.operation_percent);
        operationBg = findViewById(R.id.operation_bg);
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // The max level sets the pixel size of one volume step in the swipe handler. The current
        // level is the starting point that swipes adjust.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Brightness starts at 0.5 rather than the window's current value, so the first left-side
        // swipe adjusts from 0.5.
        brightness = 0.5f;
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());
        hideOverlayTimer = new HideOverlayTimer(this, 1500, 500);
        // Every touch goes to the gesture detector. Its result tells the view whether the event
        // was consumed.
        videoContainer.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        // assign actions to the prev and next button
        int seekBy = 15000;
        findViewById(R.id.btnPrev).setOnClickListener(v -> {
            player.seekTo(player.getTime()-seekBy);
            showControls();
        });
        findViewById(R.id.btnNext).setOnClickListener(v -> {
            player.seekTo(player.getTime() + seekBy);
            showControls();
        });
        // assign actions to the progress bar
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Maps the released percentage back to milliseconds. For example, 40 with a length
                // of 600000 gives 240000. The product is computed as a long before dividing.
                int newPosition = (int) ((progress * player.getLength()) / 100);
                seekBar.setProgress(progress);
                player.seekTo(newPosition);
            }
        });
        // show the info bar
        showControls();
    }
// =============================== Brightness and volume handling =================================================================
    public GestureDetector gestureDetector;
    public View overlayView;
    public ImageView operationPercent, operationBg;
    public AudioManager audioManager;
    /**
     * Only currentVolume gets -1 here. Both values are overwritten in onCreate before any swipe
     * can read them.
     */
    public int maxVolume, currentVolume = -1;
    /**
     * Stored as a fraction, which is the scale WindowManager.LayoutParams.screenBrightness uses.
     */
    public float brightness = -1; // 0~1
    /**
     * Turns vertical drags on the outer quarters of the screen into volume or brightness changes.
     * A confirmed single tap shows the info bar.
     */
    public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            showControls();
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = false;
            // Only drags that are more vertical than horizontal are handled. Which side is
            // affected depends on where the drag began, taken from e1.
            if (Math.abs(distanceX) < Math.abs(distanceY)) {
                float x = e1.getX();
                DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                int mWidth = dm.widthPixels;
                int mHeight = dm.heightPixels;
                if (x > mWidth * 3.0 / 4.0) {   // right side : volume handling
                    result = true;
                    // Half the screen height covers the whole volume range. For example, a height
                    // of 1080 and a max of 15 give 36 pixels per level.
                    int steps = mHeight/2/maxVolume; // pixels per volume level
                    // calculate and apply the new volume
                    float diff1 = e2.getY()-e1.getY(); // positive when moving down
                    // diff1 and diff2 are each divided into steps-sized buckets. The volume
                    // changes only when the two fall in different buckets. For example, with steps
                    // 36, diff1 70 and distanceY -5 (finger moving down), diff2 is 75, step1 is 2
                    // and step2 is 1. diff becomes -1, so the volume drops one level.
                    float diff2 = diff1 - (distanceY-distanceX);
                    int step1 = (int) (diff2/steps);
                    int step2 = (int) (diff1/steps);
                    if (step1 != step2) {
                        int diff = step2 - step1;
                        if (diff != 0) {
                            // The result is clamped to 0..maxVolume before it is sent to
                            // AudioManager.
                            currentVolume += diff;
                            if (currentVolume > maxVolume)
                                currentVolume = maxVolume;
                            else if (currentVolume < 0)
                                currentVolume = 0;
                            operationBg.setImageResource(R.drawable.video_volumn_bg);
                            overlayView.setVisibility(View.VISIBLE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
                            // The filled bar is the full bar's width scaled by the volume
                            // fraction. For example, 300 * 5 / 15 = 100.
                            lp.width = findViewById(R.id.operation_full).getLayoutParams().width * currentVolume /maxVolume;
                            operationPercent.setLayoutParams(lp);
                            // Cancelling before starting restarts the 1.5 s hide delay after each
                            // change.
                            hideOverlayTimer.cancel();
                            hideOverlayTimer.start();
                        }
                    }
                } else if (x < mWidth/4.0) { // left side : brightness handling
                    result = true;
                    float diff1 = e2.getY()-e1.getY(); // positive when moving down
                    // calculate and apply the new brightness
                    float diff2 = diff1 - (distanceY-distanceX);
                    // Each bucket is mHeight/200 pixels, and each bucket is worth 0.01 brightness.
                    // A half-screen drag therefore covers the whole range; at a height of 1080 one
                    // step is 5.4 pixels.
                    int step1 = (int) (diff2 * 200f / mHeight);
                    int step2 = (int) (diff1 * 200f / mHeight);
                    if (step1 != step2) {
                        int diff = step2 - step1;
                        if (diff != 0) {
                            // The result is clamped to 0.01..1, which keeps an explicit positive
                            // override. A negative screenBrightness would mean the system default.
                            brightness += diff*0.01f;
                            if (brightness > 1f)
                                brightness = 1f;
                            else if (brightness < 0.01f)
                                brightness = 0.01f;
                            operationBg.setImageResource(R.drawable.video_brightness_bg);
                            overlayView.setVisibility(View.VISIBLE);
                            Window mWindow = getWindow();
                            WindowManager.LayoutParams mParams = mWindow.getAttributes();
                            mParams.screenBrightness = brightness;
                            mWindow.setAttributes(mParams);
                            ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
                            // The filled bar width is the full bar width times the brightness
                            // fraction.
                            lp.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * brightness);
                            operationPercent.setLayoutParams(lp);
                            hideOverlayTimer.cancel();
                            hideOverlayTimer.start();
                        } else {
                            brightness += diff*0.01f;
                        }
                    }
                }
            }
            // Horizontal drags, and drags starting in the middle half of the screen, go to the
            // default listener.
            if (!result)
                return super.onScroll(e1, e2, distanceX, distanceY);
            else
                return result;
        }
    }

// ================================================================================================================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled keys fall through to return true. Any other key goes to the superclass. The
        // D-pad arrows seek by the same 15 s as the prev and next buttons. The media play, pause
        // and stop keys act only when the player's state differs, and they do not show the info
        // bar.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_INFO:
                showControls();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                player.seekTo(player.getTime()+15000);
                showControls();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                player.seekTo(player.getTime()-15000);
                showControls();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (player.isPlaying()) player.pause();
                else  player.play();
                showControls();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!player.isPlaying())
                    player.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player.isPlaying()) player.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (player.isPlaying()) player.stop();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
