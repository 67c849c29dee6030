/*
 * Plays one media URL through LibVLC on a SurfaceView and serves as the MediaControl for the
 * hosting screen. The caller sets the URL with setMediaSource before the fragment resumes.
 * onResume then builds a fresh LibVLC and MediaPlayer, attaches the surface, loads the media and
 * starts playback, while onPause stops and releases them, so a player exists only between resume
 * and pause. The control methods forward to the current player and do nothing, or return false or
 * zero, when there is none. reconnectTimer animates a status image for three seconds, then reloads
 * the same URL if the player has stopped.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrerix.mytv.R;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class PlayerFragment extends Fragment implements MediaControl, IVLCVout.Callback {

    /**
     * Created in onResume and released in onPause. A null value tells onPause there is nothing to
     * tear down.
     */
    public LibVLC libVlc;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public ProgressBar loadingBar;
    public ImageView statusImage;
    public MediaPlayer mediaPlayer = null;
    /**
     * Read by onResume and by reconnectTimer, which both build a new Media from it.
     */
    public String mediaUrl = null;
    public PlaybackStateListener controlListener;
    /**
     * A single final instance, so the listener removed in onPause is the same object that onResume
     * added.
     */
    public final VideoLayoutListener layoutListener = new VideoLayoutListener(this);

    public int mediaIndex = -1;
    /**
     * Picks the reconnect frame for the timer: values 1 to 5 choose a drawable, and any other
     * value leaves the image as it is. onCreateView resets it to 0.
     */
    public int reconnectState;

    /**
     * Runs for 3000 ms with ticks every 500 ms; each tick redraws the frame chosen by
     * reconnectState.
     */
    public final CountDownTimer reconnectTimer = new CountDownTimer(3000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            switch (reconnectState) {
                case 1:
                    statusImage.setImageResource(R.drawable.player_reconnect1);
                    break;
                case 2:
                    statusImage.setImageResource(R.drawable.player_reconnect2);
                    break;
                case 3:
                    statusImage.setImageResource(R.drawable.player_reconnect3);
                    break;
                case 4:
                    statusImage.setImageResource(R.drawable.player_reconnect4);
                    break;
                case 5:
                    statusImage.setImageResource(R.drawable.player_reconnect5);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFinish() {
            // Reloads only when a player exists, holds media and is not playing, so a stream that
            // recovered during the countdown is left alone.
            if (mediaPlayer != null && !mediaPlayer.isPlaying() && mediaPlayer.hasMedia()) {
                statusImage.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                // Rebuilt with the same URL and options as in onResume, then released after
                // setMedia just as there.
                final Media m = new Media(libVlc, Uri.parse(mediaUrl));
                m.setHWDecoderEnabled(true, false);
                m.addOption(":file-caching=1500");
                m.addOption(":network-caching=1500");
                m.addOption(":live-cacheing=300");
                m.addOption(":sout-mux-caching=1500");
                m.addOption(":clock-jitter=0");
                m.addOption(":clock-synvlcchro=0");
                m.addOption(":codec=mediacodec,iomx,all");
                mediaPlayer.setMedia(m);
                m.release();
                mediaPlayer.play();
                // The error drawable is set while the image stays hidden, so it is what appears
                // the next time the image is made visible.
                statusImage.setImageResource(R.drawable.player_error);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.player_vlc, viewGroup, false);

        loadingBar = view.findViewById(R.id.loading);
        statusImage = view.findViewById(R.id.video_status);

        // Both indicators start hidden.
        loadingBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);

        this.surfaceView = view.findViewById(R.id.video_view);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.setKeepScreenOn(true);

        // Fixes the surface buffer at full display size, the same pixel dimensions onResume passes
        // to LibVLC as --width and --height.
        this.surfaceHolder.setFixedSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        reconnectState = 0;
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();

        // libVlc and mediaPlayer are created together in onResume, so checking one covers both.
        if (libVlc != null) {
            // Swapping in a no-op listener first means the events raised by stop and teardown
            // don't reach PlayerEventListener.
            this.mediaPlayer.setEventListener(new NoopPlayerEventListener());
            // Cancelling stops a pending reload from running against a player that is about to be
            // released.
            this.reconnectTimer.cancel();
            this.statusImage.setVisibility(View.GONE);
            this.loadingBar.setVisibility(View.GONE);
            this.mediaPlayer.stop();
            // The video output drops this callback and detaches the surface before the player is
            // released.
            IVLCVout vLCVout = this.mediaPlayer.getVLCVout();
            vLCVout.removeCallback(this);
            vLCVout.detachViews();
            // onResume works from surfaceView, not this field, so nulling it does not affect the
            // next resume.
            surfaceHolder = null;
            this.surfaceView.removeOnLayoutChangeListener(this.layoutListener);

            // The player goes with its LibVLC instance; onResume builds both again.
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.libVlc.release();
            this.libVlc = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without a URL or a created view, resume does nothing and no player is built.
        if (mediaUrl != null && surfaceView != null) {
            if (mediaPlayer != null) {
                this.mediaPlayer.stop();
            }
            try {
                // Instance-wide options are fixed when LibVLC is constructed; per-media options go
                // on each Media below with a ':' prefix.
                ArrayList<String> options = new ArrayList<>();
                options.add("--network-caching=300");
                options.add("--aout=opensles");
                options.add("--audio-time-stretch");
                options.add("--no-drop-late-frames");
                options.add("--no-skip-frames");
                options.add("--avcodec-hw=any");
                options.add("--swscale-mode=2");
                options.add("--http-reconnect");
                options.add("--fullscreen");
                options.add("--postproc-q=6");
                options.add("--width=" + getResources().getDisplayMetrics().widthPixels);
                options.add("--height=" + getResources().getDisplayMetrics().heightPixels);
                options.add("-vvv");
                this.libVlc = new LibVLC(getContext(), options);
                libVlc.setUserAgent("user-agent", "MyTV");


                this.mediaPlayer = new MediaPlayer(libVlc);
                this.mediaPlayer.setEventListener(new PlayerEventListener(this));
                // The layout listener is added on every resume and removed again in onPause.
                this.surfaceView.addOnLayoutChangeListener(this.layoutListener);

                IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
                vlcVout.setVideoView(this.surfaceView);
                vlcVout.addCallback(this);

                // Attaching comes after setVideoView and addCallback, so the output and this
                // callback are in place before playback starts.
                vlcVout.attachViews();

                Media m = new Media(libVlc, Uri.parse(mediaUrl));
                m.setHWDecoderEnabled(true, false);
                m.addOption(":file-caching=1500");
                m.addOption(":network-caching=1500");
                m.addOption(":live-cacheing=300");
                m.addOption(":sout-mux-caching=1500");
                m.addOption(":clock-jitter=0");
                m.addOption(":clock-synvlcchro=0");
                m.addOption(":codec=mediacodec,iomx,all");
                mediaPlayer.setMedia(m);
                // The player keeps its own hold on the media, so this one is let go.
                m.release();
                mediaPlayer.play();
                statusImage.setImageResource(R.drawable.player_error);

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error creating player! ", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void setMediaSource(int sourceIndex, String mediaUrl) {
        this.mediaUrl = mediaUrl;
        this.mediaIndex = sourceIndex;
    }

    @Override
    public final void play() {
        // Reading the field once means the null check and the call use the same player.
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            mp.play();
        }

    }

    @Override
    public final void pause() {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            mp.pause();
        }
    }

    @Override
    public final void stop() {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            mp.stop();
        }
    }

    @Override
    public final void seekTo(long requestedtime) {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            mp.setTime(requestedtime);
        }
    }

    @Override
    public final void setAspectRatio(int outputWidth, int outputHeight) {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            // For example, 16 and 9 give "16:9".
            mp.setAspectRatio(String.valueOf(outputWidth) + ":" + String.valueOf(outputHeight));
        }
    }

    @Override
    public final boolean isPlaying() {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            return mp.isPlaying();
        }
        return false;
    }

    @Override
    public final void setControlListener(PlaybackStateListener playbackStateListener) {
        this.controlListener = playbackStateListener;
    }

    @Override
    public final long getLength() {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            // Without a player, this returns 0, as getTime does.
            return mp.getLength();
        }
        return 0L;
    }

    @Override
    public final long getTime() {
        MediaPlayer mp = this.mediaPlayer;
        if (mp != null) {
            return mp.getTime();
        }
        return 0L;
    }

    @Override
    public final void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public final void onSurfacesDestroyed(IVLCVout vlcVout) {
    }
}
