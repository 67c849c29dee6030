/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It decodes nothing: it keeps the state and
 * the position, and sends its events on the main thread. play() sends Opening, then asks the
 * media's URL on a background thread and sends Playing when it answers, EncounteredError when it
 * doesn't; pause() and stop() send Paused and Stopped; release() ends it.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private int state = Event.Stopped;
    private long time;
    private boolean released;

    /**
     * The engine argument is ignored here.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        state = Event.Stopped;
        time = 0;
    }

    public boolean hasMedia() {
        return media != null;
    }

    /**
     * Unlike LibVLC, which opens and decodes the media, this stub only checks on a background
     * thread that the URL gives a 200 answer with at least one byte of body.
     */
    public void play() {
        if (media == null || state == Event.Playing || state == Event.Opening) {
            return;
        }
        if (state == Event.Paused) {
            send(Event.Playing);
            return;
        }
        send(Event.Opening);
        final Media opened = media;
        new Thread(() -> {
            final boolean answers = answers(opened);
            handler.post(() -> {
                if (media == opened && state == Event.Opening) {
                    send(answers ? Event.Playing : Event.EncounteredError);
                }
            });
        }).start();
    }

    public void pause() {
        if (state == Event.Playing) {
            send(Event.Paused);
        }
    }

    public void stop() {
        if (media != null && state != Event.Stopped) {
            send(Event.Stopped);
        }
    }

    public boolean isPlaying() {
        return state == Event.Playing;
    }

    /**
     * The value is only stored, kept at zero or above, and nothing advances it. LibVLC seeks the
     * media, and the time then moves on with playback.
     */
    public void setTime(long time) {
        this.time = Math.max(0, time);
    }

    public long getTime() {
        return time;
    }

    /**
     * Always 0 here, whereas LibVLC reports the loaded media's length.
     */
    public long getLength() {
        return 0;
    }

    /**
     * Ignored here, whereas LibVLC applies the ratio to the video output.
     */
    public void setAspectRatio(String aspect) {
    }

    /** Lets go of the media and the listener: a stream still opening sends nothing more. */
    public void release() {
        released = true;
        listener = null;
        media = null;
    }

    public boolean isReleased() {
        return released;
    }

    private void send(int type) {
        state = type;
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    private static boolean answers(Media media) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(media.uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return connection.getResponseCode() == 200 && in.read() >= 0;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static final class Vout implements IVLCVout {
        private final ArrayList<Callback> callbacks = new ArrayList<>();

        @Override
        public void setVideoView(SurfaceView view) {
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
