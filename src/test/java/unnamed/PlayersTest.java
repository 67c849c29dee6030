/*
 * Runs the app's two players against stream URLs under Robolectric and checks the state codes each
 * one reports, including after a URL that does not answer. Global.player picks which player
 * Global.getPlayer() returns: 0 gives PlayerFragment and 1 gives AltPlayerFragment. start()
 * records every code the player reports into states, gives it a URL, and attaches it to a fresh
 * activity. It keeps that activity's controller in host so a test can pause and resume it. The
 * PlayerFragment tests wait with Behind.await, while the AltPlayerFragment tests step the main
 * looper's clock with advanceUntil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrerix.mytv.Behind;
import com.syrerix.mytv.Global;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Holds the codes in the order they are reported. JUnit builds a new instance for each test
     * method, so each test starts with an empty list.
     */
    final List<Integer> states = new ArrayList<>();
    ActivityController<FragmentActivity> host;

    MediaControl start(int player, String url) throws Exception {
        Behind.login();
        Global.player = player;
        MediaControl control = Global.getPlayer();
        control.setControlListener(states::add);
        control.setMediaSource(2, url);
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow moves the fragment up to the activity's resumed state before start returns,
        // with the URL already set.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Fragment) control).commitNow();
        return control;
    }

    /** ExoPlayer's own thread waits on the shared clock: advance it in steps until condition holds. */
    static void advanceUntil(Duration step, BooleanSupplier condition) throws InterruptedException {
        // After 400 rounds the loop gives up without failing, and the asserts that follow report
        // the miss. With a 100 ms step that is 40 s of looper time and at least 10 s of real
        // sleep.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(25);
        }
    }

    @Test
    public void vlcPlayerReportsEveryState() throws Exception {
        MediaControl control = start(0, Behind.server().base + "stream/301");
        Behind.await(() -> states.contains(2));
        assertTrue(control.isPlaying());
        control.pause();
        control.seekTo(15000);
        assertEquals(15000, control.getTime());
        control.play();
        control.stop();
        // Each call adds one code in call order, and resuming after the pause gives 2 again. The
        // seek adds none.
        assertEquals(Arrays.asList(1, 2, 3, 2, 4), states);
    }

    @Test
    public void vlcPlayerIsReleasedOnPauseAndBuiltAgainOnResume() throws Exception {
        PlayerFragment fragment = (PlayerFragment) start(0, Behind.server().base + "stream/301");
        Behind.await(() -> states.contains(2));
        // Kept so this instance can still be checked after the fragment has built its replacement
        // on resume.
        MediaPlayer first = fragment.mediaPlayer;
        host.pause();
        assertTrue(first.isReleased());
        host.resume();
        Behind.await(() -> fragment.isPlaying());
        assertFalse(fragment.mediaPlayer.isReleased());
    }

    @Test
    public void vlcPlayerReconnectsWhenTheUrlDoesNotAnswer() throws Exception {
        PlayerFragment fragment = (PlayerFragment) start(0, Behind.server().base + "stream/999");
        Behind.await(() -> states.contains(5));
        assertEquals(View.VISIBLE, fragment.statusImage.getVisibility());
        assertEquals(1, fragment.reconnectState);
        // Moves the main looper's clock on by 4 s, which the test relies on to make the retry due.
        // The list then shows one opening and one failure for each try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Behind.await(() -> fragment.reconnectState == 2);
        assertEquals(Arrays.asList(1, 5, 1, 5), states);
        assertFalse(fragment.isPlaying());
    }

    @Test
    public void exoPlayerPlaysAStreamAndPauses() throws Exception {
        AltPlayerFragment fragment = (AltPlayerFragment) start(1, Behind.server().base + "stream/301");
        // Robolectric's AudioTrack takes a whole file at once, so the end may follow right away:
        // look and pause as soon as playing is reported.
        List<Boolean> playing = new ArrayList<>();
        // This replaces the listener that start() installed, so it must fill states itself.
        // Pausing inside the callback acts before a quick end can be reported.
        fragment.setControlListener(state -> {
            states.add(state);
            if (state == 2 && playing.isEmpty()) {
                playing.add(fragment.isPlaying());
                fragment.pause();
            }
        });
        advanceUntil(Duration.ofMillis(100), () -> states.contains(3));
        // Exactly one entry means the pause branch ran once, and that the player reported playing
        // at that moment.
        assertEquals(Arrays.asList(true), playing);
        assertTrue(states.toString(), states.indexOf(3) > states.indexOf(2));
        assertFalse(fragment.isPlaying());
        assertEquals(Integer.valueOf(1), states.get(0));
    }

    @Test
    public void exoPlayerEndsInState5WhenTheUrlDoesNotAnswer() throws Exception {
        // Port 1 on the loopback address is the URL the test expects to get no answer, so opening
        // ends in state 5.
        AltPlayerFragment fragment = (AltPlayerFragment) start(1, "http://127.0.0.1:1/stream/1");
        advanceUntil(Duration.ofSeconds(1), () -> states.contains(5));
        assertTrue(states.toString(), states.contains(5));
        assertEquals(View.VISIBLE, fragment.statusImage.getVisibility());
        assertFalse(fragment.isPlaying());
    }
}
