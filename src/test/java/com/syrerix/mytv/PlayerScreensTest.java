/*
 * Exercises the movie and episode player screens with Robolectric. It checks playback start, the
 * play/pause/stop icon, seek steps, the info bar's time and percent text, swipe gestures for
 * volume and brightness, and season/episode filtering. Helpers log in through Behind and build
 * each activity from an intent holding a Movie or Serie. The tests then drive buttons, key events,
 * timers and gesture listeners directly. Global.player selects which player fragment class the
 * episode screen uses, so it is set before that activity is built.
 */
package com.syrerix.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerix.mytv.model.Episode;
import com.syrerix.mytv.model.Movie;
import com.syrerix.mytv.model.Serie;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AltPlayerFragment;
import unnamed.MediaControl;
import unnamed.PlayerFragment;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Compares icons by the resource id the view's drawable was created from, read through
     * Robolectric's shadow.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Logs in before every build, so each test can start from this helper alone.
     */
    MoviePlayer moviePlayer(int type, Movie movie) throws Exception {
        Behind.login();
        Intent intent = new Intent().putExtra("TYPE", type).putExtra("MOVIE", movie);
        return Robolectric.buildActivity(MoviePlayer.class, intent).setup().get();
    }

    @Test
    public void moviePlayerPlaysTheMovieAndSeeks() throws Exception {
        Movie movie = new Movie();
        movie.title = "Rapid Fire";
        movie.url = Behind.server().base + "stream/301";
        MoviePlayer activity = moviePlayer(2, movie);
        assertEquals(movie.url, ((PlayerFragment) activity.player).mediaUrl);
        Behind.await(() -> activity.player.isPlaying());
        // While the player is playing, the button shows the pause icon.
        assertEquals(R.drawable.player_pause, icon(activity.playButton));

        activity.playButton.performClick();
        Behind.await(() -> icon(activity.playButton) == R.drawable.player_play);
        // Two next clicks from 0 reach 30000 ms, so each step is 15 s. The left key then steps
        // back one step, to 15000.
        activity.findViewById(R.id.btnNext).performClick();
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(30000, activity.player.getTime());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(15000, activity.player.getTime());
        // Center resumes playback, and the media stop key then switches the button to the stop
        // icon.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Behind.await(() -> icon(activity.playButton) == R.drawable.player_pause);
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals(R.drawable.player_stop, icon(activity.playButton));
    }

    @Test
    public void moviePlayerClosesWithoutAMovieOrWithAnotherType() throws Exception {
        // Setup finishes the activity when no movie is given, and also for TYPE 3 even with a
        // movie, so only TYPE 2 stays open here.
        assertTrue(moviePlayer(2, null).isFinishing());
        Movie movie = new Movie();
        movie.url = Behind.server().base + "stream/301";
        assertTrue(moviePlayer(3, movie).isFinishing());
    }

    @Test
    public void infoBarShowsTimesAndPercent() throws Exception {
        Movie movie = new Movie();
        movie.url = Behind.server().base + "stream/301";
        MoviePlayer activity = moviePlayer(2, movie);
        long[] times = {3725000, 7200000};
        // Swaps in a proxy player: getTime returns times[0] and every other method call returns
        // times[1]. The tests change the array between ticks to feed new values.
        activity.player = (MediaControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MediaControl.class},
                (proxy, method, args) -> method.getName().equals("getTime") ? times[0] : times[1]);
        HideInfoTimer timer = new HideInfoTimer(activity, 5000, 500);
        // 3725000 ms is 1 h 2 min 5 s, shown as "1:02:05". The percent is 3725000/7200000 = 51.7,
        // shown as 51, so it is truncated. In the second case, 125000 ms under an hour drops the
        // hour field ("02:05"), and 125000/600000 = 20.8 gives 20.
        timer.onTick(0);
        assertEquals("1:02:05", activity.currentTimeText.getText().toString());
        assertEquals("2:00:00", activity.durationText.getText().toString());
        assertEquals(51, activity.progressBar.getProgress());
        times[0] = 125000;
        times[1] = 600000;
        timer.onTick(0);
        assertEquals("02:05", activity.currentTimeText.getText().toString());
        assertEquals("10:00", activity.durationText.getText().toString());
        assertEquals(20, activity.progressBar.getProgress());
        // The timer's finish hides the info bar.
        timer.onFinish();
        assertEquals(View.GONE, activity.infoBar.getVisibility());
    }

    @Test
    public void swipesSetVolumeAndBrightnessWithTheOverlay() throws Exception {
        Movie movie = new Movie();
        movie.url = Behind.server().base + "stream/301";
        MoviePlayer activity = moviePlayer(2, movie);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int volume = activity.currentVolume;
        // Near the right edge, an upward drag of half the screen height raises the volume all the
        // way to maxVolume. The volume overlay is shown with its icon.
        MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 5, 10 + height / 2f, 0);
        MotionEvent rightUp = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, width - 5, 10, 0);
        activity.new SwipeGestureListener().onScroll(right, rightUp, 0, height / 2f);
        assertEquals(activity.maxVolume, activity.currentVolume);
        assertTrue(activity.currentVolume > volume);
        assertEquals(View.VISIBLE, activity.overlayView.getVisibility());
        assertEquals(R.drawable.video_volumn_bg, icon(activity.operationBg));

        // Near the left edge, a drag of a tenth of the height sets window brightness to about 0.7
        // and shows the brightness icon.
        MotionEvent left = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10 + height / 10f, 0);
        MotionEvent leftUp = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 10, 0);
        activity.new SwipeGestureListener().onScroll(left, leftUp, 0, height / 10f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.011f);
        assertEquals(R.drawable.video_brightness_bg, icon(activity.operationBg));
        // The overlay is still visible right after the gesture and hides only after the main
        // looper runs two more seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.overlayView.getVisibility());
    }

    /**
     * Builds a serie of four episodes, two per season. Global.player is set first because the
     * activity reads it when choosing a player.
     */
    EpisodePlayer episodePlayer(int player) throws Exception {
        Behind.login();
        Global.player = player;
        Serie serie = new Serie();
        serie.title = "The Harbour";
        // Each row is {episode id, season number}; the id also names the episode and its stream
        // path.
        int[][] seasons = {{5011, 1}, {5012, 1}, {5021, 2}, {5022, 2}};
        for (int[] numbers : seasons) {
            Episode episode = new Episode();
            episode.id = numbers[0];
            episode.season = numbers[1];
            episode.title = "E" + numbers[0];
            episode.url = Behind.server().base + "stream/" + numbers[0];
            serie.episodes.add(episode);
        }
        Intent intent = new Intent().putExtra("TYPE", 3).putExtra("SERIE", serie);
        return Robolectric.buildActivity(EpisodePlayer.class, intent).setup().get();
    }

    void checkEpisodePlayer(EpisodePlayer activity) {
        // Two seasons give three season entries, with position 2 titled "S 2". Selecting it leaves
        // only that season's two episodes.
        assertEquals(3, activity.seasonAdapter.getCount());
        assertEquals("S 2", activity.seasonAdapter.items.get(2).title);
        activity.seasonList.performItemClick(null, 2, 2);
        assertEquals(2, activity.episodeAdapter.getCount());
        assertEquals("E5021", activity.episodeAdapter.items.get(0).title);

        // Clicking an episode plays it and hides the left menu. Up then moves to index 1 (E5022).
        // A second up stays at 1, since the filtered season holds only two episodes.
        activity.episodeList.performItemClick(null, 0, 0);
        assertEquals(View.GONE, activity.leftMenu.getVisibility());
        assertEquals("E5021", ((TextView) activity.findViewById(R.id.episode_name)).getText().toString());
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up);
        assertEquals(1, activity.currentIndex);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up);
        assertEquals(1, activity.currentIndex);
        assertEquals("E5022", ((TextView) activity.findViewById(R.id.episode_name)).getText().toString());
    }

    @Test
    public void episodePlayerFiltersSeasonsAndPlaysEpisodes() throws Exception {
        EpisodePlayer activity = episodePlayer(0);
        checkEpisodePlayer(activity);
        // Season 1 shows its second episode where season 2's playing one stood: a click plays it.
        activity.seasonList.performItemClick(null, 1, 1);
        activity.episodeList.performItemClick(null, 1, 1);
        assertEquals("E5012", ((TextView) activity.findViewById(R.id.episode_name)).getText().toString());
        Behind.await(() -> activity.videoPlayer.isPlaying());
        assertTrue(activity.videoPlayer instanceof PlayerFragment);
        assertEquals(R.drawable.player_pause, icon(activity.playButton));
        // The first back press only hides the info bar; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.infoBar.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void episodePlayerWithExoPlayer() throws Exception {
        EpisodePlayer activity = episodePlayer(1);
        checkEpisodePlayer(activity);
        // Runs pending main-looper work before checking the fragment, which with Global.player 1
        // is AltPlayerFragment playing the last episode selected (5022).
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.videoPlayer instanceof AltPlayerFragment);
        assertTrue(((AltPlayerFragment) activity.videoPlayer).mediaUrl.endsWith("stream/5022"));
        assertFalse(activity.isFinishing());
    }
}
