/*
 * Exercises the movie and series grids and their detail screens under Robolectric, against the
 * local server started by Behind. It covers adapter sorting and filtering on fixed sample data,
 * category loads, long-click favorites, search, the rating filter, opening details, and screens
 * that close on bad intents. Tests that depend on network results wait with Behind.await, which
 * idles the main looper until the condition holds.
 */
package com.syrerix.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.mytv.model.Category;
import com.syrerix.mytv.model.Movie;
import com.syrerix.mytv.model.Serie;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.MovieAdapter;
import unnamed.SerieAdapter;

@RunWith(RobolectricTestRunner.class)
public class GridScreensTest {

    /**
     * Four movies built so every sort differs: mixed-case titles, ratings 7, 9, 5.5 and 8, and
     * years 2023, 2021, 2023 and empty, in this input order.
     */
    static ArrayList<Movie> movies() {
        ArrayList<Movie> movies = new ArrayList<>();
        String[][] rows = {{"beta", "7.0", "2023"}, {"Alpha", "9.0", "2021"}, {"gamma", "5.5", "2023"}, {"Delta", "8.0", ""}};
        for (String[] row : rows) {
            Movie movie = new Movie();
            movie.title = row[0];
            movie.rating = Double.parseDouble(row[1]);
            movie.year = row[2];
            movies.add(movie);
        }
        return movies;
    }

    /**
     * Same four rows as Serie objects, so both adapters are checked against one table of expected
     * orders.
     */
    static ArrayList<Serie> series() {
        ArrayList<Serie> series = new ArrayList<>();
        for (Movie movie : movies()) {
            Serie serie = new Serie();
            serie.title = movie.title;
            serie.rating = movie.rating;
            serie.year = movie.year;
            series.add(serie);
        }
        return series;
    }

    /**
     * Expects only Movie or Serie items; anything else fails the cast to Serie.
     */
    static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items) {
            titles.add(item instanceof Movie ? ((Movie) item).title : ((Serie) item).title);
        }
        return titles;
    }

    @Test
    public void eachSortPositionGivesTheOrderItsLabelNames() throws Exception {
        Behind.login();
        MovieAdapter movies = new MovieAdapter(RuntimeEnvironment.getApplication(), null);
        SerieAdapter series = new SerieAdapter(RuntimeEnvironment.getApplication(), null);
        // Row n is the order for sort n, traced from the sample: 0 keeps input order, 1 is rating
        // ascending (5.5, 7, 8, 9), 2 is rating descending, 3 is title A to Z ignoring case
        // (Alpha, beta, Delta, gamma), and 4 is its reverse.
        String[][] orders = {
                {"beta", "Alpha", "gamma", "Delta"},
                {"gamma", "beta", "Delta", "Alpha"},
                {"Alpha", "Delta", "beta", "gamma"},
                {"Alpha", "beta", "Delta", "gamma"},
                {"gamma", "Delta", "beta", "Alpha"}};
        for (int sort = 0; sort <= 4; sort++) {
            movies.filterMovies(movies(), sort, 0, "");
            series.filterAndSort(series(), sort, 0, "");
            assertEquals("sort " + sort, List.of(orders[sort]), titles(movies.movies));
            assertEquals("sort " + sort, List.of(orders[sort]), titles(series.series));
        }
    }

    @Test
    public void yearAndSearchFiltersAloneAndTogether() throws Exception {
        Behind.login();
        // With Global.year at 2024, filter 2 keeps beta and gamma, the two 2023 entries, and drops
        // Alpha (2021) and Delta (no year).
        Global.year = 2024;
        MovieAdapter movies = new MovieAdapter(RuntimeEnvironment.getApplication(), null);
        SerieAdapter series = new SerieAdapter(RuntimeEnvironment.getApplication(), null);
        movies.filterMovies(movies(), 0, 2, "");
        series.filterAndSort(series(), 0, 2, "");
        assertEquals(List.of("beta", "gamma"), titles(movies.movies));
        assertEquals(List.of("beta", "gamma"), titles(series.series));
        // Search ignores case: "TA" matches beta and Delta, whose titles contain "ta", but not
        // gamma or Alpha.
        movies.filterMovies(movies(), 0, 0, "TA");
        series.filterAndSort(series(), 0, 0, "TA");
        assertEquals(List.of("beta", "Delta"), titles(movies.movies));
        assertEquals(List.of("beta", "Delta"), titles(series.series));
        // Both filters together intersect: beta is the only 2023 title containing "ta".
        movies.filterMovies(movies(), 0, 2, "TA");
        series.filterAndSort(series(), 0, 2, "TA");
        assertEquals(List.of("beta"), titles(movies.movies));
        assertEquals(List.of("beta"), titles(series.series));
    }

    /**
     * Runs a screen through full setup with a Category that carries only id and title; in these
     * tests type 2 means movies and type 3 means series.
     */
    static <T extends Activity> T open(Class<T> screen, int type, int categoryId) throws Exception {
        Category category = new Category();
        category.id = categoryId;
        category.title = "Category " + categoryId;
        Intent intent = new Intent().putExtra("TYPE", type).putExtra("CATEGORY", category);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * A fixed 1920 by 1080 measure and layout makes RecyclerView create and bind view holders;
     * without it findViewHolderForAdapterPosition returns null and itemView throws.
     */
    static View cell(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1920, 1080);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void movieGridLoadsSearchesAndTogglesFavorites() throws Exception {
        Behind.login();
        MovieActivity activity = open(MovieActivity.class, 2, 3);
        // Category 3 on the server holds three movies; the load completes asynchronously, so the
        // test waits instead of asserting at once.
        Behind.await(() -> activity.adapter.getItemCount() == 3);
        assertEquals("Rapid Fire", activity.adapter.movies.get(0).title);
        assertEquals(6.0, activity.adapter.movies.get(1).rating, 0);
        assertEquals("2023", activity.adapter.movies.get(2).year);

        View first = cell(activity.recyclerView, 0);
        // Each long click toggles the favorite: the first stores the movie and shows the grid_fav
        // mark, the second removes it again.
        first.performLongClick();
        assertEquals(1, Global.db.getFavoriteMovies().size());
        assertEquals(View.VISIBLE, cell(activity.recyclerView, 0).findViewById(R.id.grid_fav).getVisibility());
        cell(activity.recyclerView, 0).performLongClick();
        assertEquals(0, Global.db.getFavoriteMovies().size());

        View searchButton = activity.findViewById(R.id.search_button);
        EditText searchText = activity.findViewById(R.id.search_text);
        searchButton.performClick();
        assertEquals(View.VISIBLE, searchText.getVisibility());
        // Typing filters at once, with no key press, leaving one of the three movies.
        searchText.setText("blast");
        assertEquals(1, activity.adapter.getItemCount());
        // Back on the search field hides it and restores the full list.
        searchText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, searchText.getVisibility());
        assertEquals(3, activity.adapter.getItemCount());
        ((Spinner) activity.findViewById(R.id.filter_rating)).setSelection(3);
        Behind.await(() -> activity.adapter.movies.get(0).title.equals("Blast Zone"));

        cell(activity.recyclerView, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Blast Zone", ((Movie) details.getSerializableExtra("MOVIE")).title);
    }

    @Test
    public void favoritesAndLatestEntries() throws Exception {
        Behind.login();
        // A row written straight into fav_series is what category 0 shows, so category 0 reads
        // favorites from the database, not the server.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("id", 9);
        values.put("title", "Kept");
        Global.db.database.insert("fav_series", null, values);
        assertEquals(List.of("Kept"), titles(open(SerieActivity.class, 3, 0).adapter.series));
        // Category -1 loads the latest entries from the server: three of each kind, with the
        // asserted titles first.
        SerieActivity latest = open(SerieActivity.class, 3, -1);
        Behind.await(() -> latest.adapter.getItemCount() == 3);
        assertEquals("Little Robots", latest.adapter.series.get(0).title);
        MovieActivity latestMovies = open(MovieActivity.class, 2, -1);
        Behind.await(() -> latestMovies.adapter.getItemCount() == 3);
        assertEquals("Funny Days", latestMovies.adapter.movies.get(0).title);
    }

    @Test
    public void serieGridLoadsAndOpensDetails() throws Exception {
        Behind.login();
        // Category 5 holds two series; long-clicking the second stores Crossroads as the first
        // favorite.
        SerieActivity activity = open(SerieActivity.class, 3, 5);
        Behind.await(() -> activity.adapter.getItemCount() == 2);
        cell(activity.recyclerView, 1).performLongClick();
        assertEquals("Crossroads", Global.db.getFavoriteSeries().get(0).title);
        cell(activity.recyclerView, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SerieDetailsActivity.class.getName(), details.getComponent().getClassName());
        // TYPE is passed on to the details screen unchanged.
        assertEquals(3, details.getIntExtra("TYPE", 0));
    }

    @Test
    public void wrongTypeOrMissingExtraClosesEachScreen() throws Exception {
        Behind.login();
        // Each screen finishes in onCreate when TYPE does not match its kind or a required extra
        // is absent. An empty Movie satisfies the MOVIE extra, yet TYPE 3 still closes the movie
        // details screen.
        assertTrue(open(MovieActivity.class, 3, 3).isFinishing());
        assertTrue(open(SerieActivity.class, 2, 5).isFinishing());
        assertTrue(Robolectric.buildActivity(SerieActivity.class, new Intent().putExtra("TYPE", 3)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(SerieDetailsActivity.class, new Intent().putExtra("TYPE", 3)).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EpisodePlayer.class, new Intent().putExtra("TYPE", 3)).setup().get().isFinishing());
        Movie movie = new Movie();
        assertTrue(Robolectric.buildActivity(MovieDetailsActivity.class, new Intent().putExtra("TYPE", 3).putExtra("MOVIE", movie)).setup().get().isFinishing());
        // A screen that finishes in onCreate gets no onResume on a device: only create runs.
        assertTrue(Robolectric.buildActivity(MovieDetailsActivity.class, new Intent().putExtra("TYPE", 2)).create().get().isFinishing());
    }

    @Test
    public void seriesLoadsReachTheSharedListOnTheMainThread() throws Exception {
        Behind.login();
        Category category = new Category();
        category.id = 5;
        Serie kept = new Serie();
        kept.title = "Kept";
        category.series.add(kept);
        SerieActivity activity = Robolectric.buildActivity(SerieActivity.class,
                new Intent().putExtra("TYPE", 3).putExtra("CATEGORY", category)).setup().get();
        // Running doInBackground directly on the test thread must leave activity.category.series
        // holding only Kept. Only onPostExecute, called here on the main thread, publishes to the
        // adapter, which then holds three items.
        SerieActivity.SeriesLoadTask task = activity.new SeriesLoadTask();
        assertTrue(task.doInBackground());
        assertTrue(activity.new LatestSeriesTask().doInBackground());
        assertEquals(List.of("Kept"), titles(activity.category.series));
        task.onPostExecute(true);
        assertEquals(3, activity.adapter.getItemCount());
    }

    @Test
    public void detailsClosedBeforeTheirAnswerLoadNoImagesAndPlayWaitsForTheUrl() throws Exception {
        Behind.login();
        Movie movie = new Movie();
        movie.id = 999;
        ActivityController<MovieDetailsActivity> movieDetails = Robolectric.buildActivity(MovieDetailsActivity.class,
                new Intent().putExtra("TYPE", 2).putExtra("MOVIE", movie)).setup();
        // Pressing Play before the movie's url is known starts nothing; the server has no stream
        // for id 999.
        movieDetails.get().playButton.performClick();
        assertNull(shadowOf(movieDetails.get()).getNextStartedActivity());
        ActivityController<SerieDetailsActivity> serieDetails = Robolectric.buildActivity(SerieDetailsActivity.class,
                new Intent().putExtra("TYPE", 3).putExtra("SERIE", new Serie())).setup();
        // Both screens are destroyed before their answers are delivered, so onPostExecute must
        // cope with a dead screen without loading images or throwing.
        movieDetails.pause().stop().destroy();
        serieDetails.pause().stop().destroy();
        movieDetails.get().new MovieDetailsTask().onPostExecute(true);
        serieDetails.get().new DetailsLoadTask().onPostExecute(true);
    }

    @Test
    public void detailsFillFromTheServerAndPlayStartsThePlayer() throws Exception {
        Behind.login();
        Movie movie = new Movie();
        movie.id = 302;
        movie.title = "Blast Zone";
        MovieDetailsActivity movieDetails = Robolectric.buildActivity(MovieDetailsActivity.class,
                new Intent().putExtra("TYPE", 2).putExtra("MOVIE", movie)).setup().get();
        // Only the server's answer fills url, so once it is set, the year and director from the
        // same answer can be checked.
        Behind.await(() -> movieDetails.movie.url != null);
        assertEquals("2019", ((TextView) movieDetails.findViewById(R.id.year)).getText().toString());
        assertEquals("E. Director", movieDetails.director.getText().toString());
        movieDetails.playButton.performClick();
        Intent play = shadowOf(movieDetails).getNextStartedActivity();
        assertEquals(MoviePlayer.class.getName(), play.getComponent().getClassName());
        // The player receives the server's stream path for id 302.
        assertEquals(Behind.server.base + "stream/302", ((Movie) play.getSerializableExtra("MOVIE")).url);

        Serie serie = new Serie();
        serie.id = 501;
        SerieDetailsActivity serieDetails = Robolectric.buildActivity(SerieDetailsActivity.class,
                new Intent().putExtra("TYPE", 3).putExtra("SERIE", serie)).setup().get();
        // Series 501 has four episodes, and the fourth is in season 2.
        Behind.await(() -> serieDetails.serie.episodes.size() == 4);
        assertEquals("Life in a fishing town.", serieDetails.plotText.getText().toString());
        serieDetails.playButton.performClick();
        Intent episodes = shadowOf(serieDetails).getNextStartedActivity();
        assertEquals(EpisodePlayer.class.getName(), episodes.getComponent().getClassName());
        Serie sent = (Serie) episodes.getSerializableExtra("SERIE");
        assertEquals(2, sent.episodes.get(3).season);
        assertNotNull(sent.episodes.get(0).url);
        // assertSame on ints compares boxed Integers, and small values like 3 share one cached
        // instance, so this acts as equality.
        assertSame(3, episodes.getIntExtra("TYPE", 0));
    }
}
