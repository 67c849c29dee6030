/*
 * Drives the menu, sub-menu and live TV screens under Robolectric after Behind.login. It checks
 * the category pages each menu type shows, the intents that DPAD center or a tap starts, and
 * LivePlayer's channel list, playback, favorites and EPG display. The screens fill their lists in
 * the background, so the helpers and tests wait with Behind.await before asserting. Global lists
 * and Global.db are shared state, so call order inside a test matters. For example, favorite rows
 * must be stored before a menu is built for its Favorites page to appear.
 */
package com.syrerix.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syrerix.mytv.model.Category;
import com.syrerix.mytv.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PlayerFragment;

@RunWith(RobolectricTestRunner.class)
public class MenusAndLiveTest {
    /**
     * One DPAD center key-down event, reused wherever a test presses select on a screen.
     */
    static final KeyEvent CENTER = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);

    /**
     * Builds a MenuActivity for the given TYPE and blocks until its pager has an adapter and the
     * matching Global list is non-empty. Without that wait, callers would read categories before
     * the load finished.
     */
    static MenuActivity menu(int type) throws Exception {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("TYPE", type)).setup().get();
        // Type 1 watches the live list and 2 the movie list; any other value falls through to the
        // series list.
        List<Category> loaded = type == 1 ? Global.liveList : type == 2 ? Global.movieList : Global.serieList;
        Behind.await(() -> activity.pager.getAdapter() != null && !loaded.isEmpty());
        return activity;
    }

    /**
     * Keeps list order, so the assertions compare whole ordered page lists at once.
     */
    static List<String> titles(List<Category> categories) {
        List<String> titles = new ArrayList<>();
        for (Category category : categories) {
            titles.add(category.title);
        }
        return titles;
    }

    @Test
    public void menusListTheirPagesInOrder() throws Exception {
        Behind.login();
        // With no favorites stored, each menu shows exactly the server's categories in server
        // order.
        assertEquals(List.of("News", "Sports"), titles(menu(1).categories));
        assertEquals(List.of("Latest Movies", "Action", "Comedy"), titles(menu(2).categories));
        assertEquals(List.of("Latest Series", "Drama", "Kids"), titles(menu(3).categories));
        // One favorite channel and one favorite movie row are stored before reopening, so the live
        // and movie menus gain a leading Favorites page. No fav_series row is written, so no
        // series menu is checked for one.
        Channel channel = new Channel();
        channel.id = 101;
        Global.db.addChannel(channel);
        android.content.ContentValues movie = new android.content.ContentValues();
        movie.put("id", 301);
        // Written straight into the fav_movies table; a row there with only an id is enough for
        // the movie menu to show Favorites.
        Global.db.database.insert("fav_movies", null, movie);
        assertEquals(List.of("Favorites", "News", "Sports"), titles(menu(1).categories));
        assertEquals(List.of("Favorites", "Latest Movies", "Action", "Comedy"), titles(menu(2).categories));
        assertEquals(3, Global.serieList.get(0).type);
        // An intent without a TYPE extra makes the activity finish during setup instead of showing
        // a menu.
        assertTrue(Robolectric.buildActivity(MenuActivity.class).setup().get().isFinishing());
    }

    @Test
    public void menusRouteToTheirScreens() throws Exception {
        Behind.login();
        MenuActivity movies = menu(2);
        // Center on page 0 ("Latest Movies") opens MovieActivity directly, with CATEGORY_ID -1 and
        // the menu's TYPE.
        movies.dispatchKeyEvent(CENTER);
        Intent latest = shadowOf(movies).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), latest.getComponent().getClassName());
        assertEquals(-1, latest.getIntExtra("CATEGORY_ID", 0));
        assertEquals(2, latest.getIntExtra("TYPE", 0));
        // Page 1 is "Action"; it opens a SubMenuActivity carrying that category's id 3 instead of
        // a movie list.
        movies.pager.setCurrentItem(1);
        movies.dispatchKeyEvent(CENTER);
        Intent action = shadowOf(movies).getNextStartedActivity();
        assertEquals(SubMenuActivity.class.getName(), action.getComponent().getClassName());
        assertEquals(3, action.getIntExtra("CATEGORY_ID", 0));

        SubMenuActivity sub = Robolectric.buildActivity(SubMenuActivity.class, action).setup().get();
        Behind.await(() -> sub.categories.size() == 2);
        assertEquals(List.of("Action Classics", "Action Today"), titles(sub.categories));
        // A second sub-menu built from the same intent, after a pause, must list the same two
        // children. The >= 2 wait lets an over-long or duplicated list reach the assertion and
        // fail there rather than time out.
        SubMenuActivity again = Robolectric.buildActivity(SubMenuActivity.class, action).setup().get();
        Thread.sleep(500);
        Behind.await(() -> again.categories.size() >= 2);
        assertEquals(List.of("Action Classics", "Action Today"), titles(again.categories));
        sub.pager.setCurrentItem(0);
        // Selecting a sub-category passes its own id (31), the parent's CATEGORY_ID 3 and the
        // Category object itself as a serializable extra.
        sub.dispatchKeyEvent(CENTER);
        Intent classics = shadowOf(sub).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), classics.getComponent().getClassName());
        assertEquals(31, classics.getIntExtra("SUBCATEGORY_ID", 0));
        assertEquals(3, classics.getIntExtra("CATEGORY_ID", 0));
        assertEquals("Action Classics", ((Category) classics.getSerializableExtra("CATEGORY")).title);

        MenuActivity series = menu(3);
        ((MenuActivity.CategoryPagerAdapter) series.pager.getAdapter()).new ItemClickListener(0).onClick(null);
        Intent tapped = shadowOf(series).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(-1, tapped.getIntExtra("CATEGORY_ID", 0));
        assertEquals(3, tapped.getIntExtra("TYPE", 0));

        // On the live menu, page 1 ("Sports") also leads to a sub-menu.
        MenuActivity live = menu(1);
        live.pager.setCurrentItem(1);
        live.dispatchKeyEvent(CENTER);
        assertEquals(SubMenuActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menusOpenedTogetherKeepTheirOwnPagesAndAnEmptyMenuOpensNothing() throws Exception {
        Behind.login();
        Intent live = new Intent().putExtra("TYPE", 1);
        // Two live menus are built from one intent before either finishes loading. Each must end
        // with its own full page list, neither split nor doubled between them.
        MenuActivity first = Robolectric.buildActivity(MenuActivity.class, live).setup().get();
        MenuActivity second = Robolectric.buildActivity(MenuActivity.class, live).setup().get();
        Behind.await(() -> ((ViewPager) first.findViewById(R.id.viewpager)).getAdapter() != null
                && ((ViewPager) second.findViewById(R.id.viewpager)).getAdapter() != null);
        assertEquals(List.of("News", "Sports"), titles(first.categories));
        assertEquals(List.of("News", "Sports"), titles(second.categories));

        // Sets the mytv.server property to loopback port 1; the sub-menu and menu built after this
        // line must cope with that address.
        System.setProperty("mytv.server", "http://127.0.0.1:1/");
        SubMenuActivity sub = Robolectric.buildActivity(SubMenuActivity.class, live.putExtra("CATEGORY_ID", 1)).setup().get();
        // Empties the shared live list, so the next menu starts with no pages cached in Global.
        Global.liveList.clear();
        MenuActivity failed = Robolectric.buildActivity(MenuActivity.class, live).setup().get();
        Behind.await(() -> failed.pager.getAdapter() != null && sub.pager.getAdapter() != null);
        // With the pagers built but no pages, center must start no activity on either screen.
        failed.dispatchKeyEvent(CENTER);
        sub.dispatchKeyEvent(CENTER);
        assertNull(shadowOf(failed).getNextStartedActivity());
        assertNull(shadowOf(sub).getNextStartedActivity());
    }

    /**
     * Builds a LivePlayer for one category id with TYPE 1; id 0 is used below for the favorites
     * channel list.
     */
    static LivePlayer live(int categoryId) throws Exception {
        Category category = new Category();
        category.id = categoryId;
        category.title = "News";
        return Robolectric.buildActivity(LivePlayer.class, new Intent().putExtra("TYPE", 1).putExtra("CATEGORY", category)).setup().get();
    }

    static String text(LivePlayer activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void liveTvLoadsPlaysSwitchesAndKeepsFavorites() throws Exception {
        Behind.login();
        LivePlayer activity = live(1);
        // Waits until the first channel is selected and playing. The category holds three
        // channels, and channel 101's stream URL is under the test server's base.
        Behind.await(() -> activity.currentIndex == 0 && activity.videoPlayer.isPlaying());
        assertEquals(3, activity.channelAdapter.getCount());
        assertEquals("World News", text(activity, R.id.chn_name));
        assertEquals(Behind.server.base + "stream/101", ((PlayerFragment) activity.videoPlayer).mediaUrl);
        // EPG arrives after playback, so the test waits on the next-title field first. The current
        // title depends on the clock, so any of three programmes is accepted.
        Behind.await(() -> !text(activity, R.id.epg_next_title).isEmpty());
        assertTrue(List.of("Morning Briefing", "Weather", "Business Hour").contains(text(activity, R.id.epg_current_title)));
        // Waits until the second channel's EPG has also been filled in.
        Behind.await(() -> activity.channelAdapter.channels.get(1).current != null);

        // Clicking another row switches the channel. Clicking the row that is already playing
        // hides the left menu instead.
        activity.channelList.performItemClick(null, 1, 1);
        assertEquals(1, activity.currentIndex);
        assertEquals("Local News", text(activity, R.id.chn_name));
        activity.channelList.performItemClick(null, 1, 1);
        assertEquals(View.GONE, activity.leftMenu.getVisibility());
        activity.channelList.setSelection(1);

        // A long press toggles the favorite: the first press adds it and the second removes it.
        activity.channelList.getOnItemLongClickListener().onItemLongClick(activity.channelList, null, 2, 2);
        assertTrue(Global.db.isFavorite(activity.channelAdapter.channels.get(2)));
        activity.channelList.getOnItemLongClickListener().onItemLongClick(activity.channelList, null, 2, 2);
        assertFalse(Global.db.isFavorite(activity.channelAdapter.channels.get(2)));
        // Re-adds channel 2 directly, so the favorites screen (category 0) lists it first. Its EPG
        // then shows the fallback text.
        Global.db.addChannel(activity.channelAdapter.channels.get(2));
        LivePlayer favorites = live(0);
        assertEquals("Info Continu", favorites.channelAdapter.channels.get(0).title);
        Behind.await(() -> favorites.currentIndex == 0);
        Behind.await(() -> text(favorites, R.id.epg_current_title).equals("No epg available"));
    }

    @Test
    public void upAndDownStopAtTheEnds() throws Exception {
        Behind.login();
        LivePlayer activity = live(1);
        Behind.await(() -> activity.currentIndex == 0);
        // Center on a playing channel hides the left menu.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, CENTER);
        assertEquals(View.GONE, activity.leftMenu.getVisibility());
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down at index 0 stays at 0, and four presses of up from 0 end at 2, the last of three
        // channels. Navigation stops at both ends rather than wrapping.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down);
        assertEquals(0, activity.currentIndex);
        for (int i = 0; i < 4; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up);
        }
        assertEquals(2, activity.currentIndex);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down);
        assertEquals(1, activity.currentIndex);
        // A fling from x=10 to half the width, at twice the width per second, moves from 1 to 2
        // and returns true. At the last index the same fling returns false. The reverse fling with
        // negative velocity moves back to 1.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0);
        MotionEvent end = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 2f, 100, 0);
        assertTrue(activity.new GestureListener().onFling(start, end, width * 2f, 0));
        assertEquals(2, activity.currentIndex);
        assertFalse(activity.new GestureListener().onFling(start, end, width * 2f, 0));
        assertTrue(activity.new GestureListener().onFling(end, start, -width * 2f, 0));
        assertEquals(1, activity.currentIndex);
    }

    @Test
    public void epgTextsAndProgress() throws Exception {
        Behind.login();
        LivePlayer activity = live(1);
        Behind.await(() -> activity.currentIndex == 0);
        // Epoch seconds, the unit of start_current and end_current. The three windows are not yet
        // started, 900 s into a 3600 s window (900/3600 = 25%), and already ended. The expected
        // values 0, 25 and 100 show progress held to 0..100.
        long now = System.currentTimeMillis() / 1000;
        long[][] ranges = {{now + 600, now + 1200}, {now - 900, now + 2700}, {now - 1200, now - 600}};
        int[] progress = {0, 25, 100};
        for (int i = 0; i < ranges.length; i++) {
            Channel channel = new Channel();
            channel.current = "Programme " + i;
            channel.start_current = ranges[i][0];
            channel.end_current = ranges[i][1];
            // Calls the task's completion callback directly with true, skipping the fetch, so only
            // the UI update is checked. The next title stays empty because no next programme is
            // set.
            activity.new ChannelEpgTask(channel).onPostExecute(true);
            assertEquals("Programme " + i, text(activity, R.id.epg_current_title));
            assertEquals(progress[i], ((ProgressBar) activity.findViewById(R.id.epg_progress)).getProgress());
            assertEquals("", text(activity, R.id.epg_next_title));
        }
        // A channel with no current programme shows the fallback text and zero progress.
        activity.new ChannelEpgTask(new Channel()).onPostExecute(true);
        assertEquals("No epg available", text(activity, R.id.epg_current_title));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.epg_progress)).getProgress());
    }
}
