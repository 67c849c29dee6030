/*
 * Checks FavoritesDatabase in Robolectric's application context. Channels go through the add,
 * remove and list helpers. Movie and series rows are written straight into fav_movies and
 * fav_series, then read back through the getters and isFavorite.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.syrerix.mytv.model.Channel;
import com.syrerix.mytv.model.Movie;
import com.syrerix.mytv.model.Serie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesDatabaseTest {

    @Test
    public void channelsAreAddedListedAndRemoved() {
        // Each test opens its own database on the test application.
        FavoritesDatabase db = new FavoritesDatabase(RuntimeEnvironment.getApplication());
        Channel channel = new Channel();
        channel.id = 7;
        channel.title = "Seven";
        channel.url = "http://127.0.0.1/stream/7";
        assertFalse(db.isFavorite(channel));
        db.addChannel(channel);
        assertTrue(db.isFavorite(channel));
        assertEquals("Seven", db.getChannels().get(0).title);
        assertEquals(channel.url, db.getChannels().get(0).url);
        // After removal the channel is no longer a favorite and the list is empty again.
        db.removeChannel(channel);
        assertFalse(db.isFavorite(channel));
        assertTrue(db.getChannels().isEmpty());
    }

    @Test
    public void moviesAndSeriesRowsAsTheAdaptersWriteThem() {
        FavoritesDatabase db = new FavoritesDatabase(RuntimeEnvironment.getApplication());
        // The movie row sets rating and year; the series row leaves year out, and it reads back as
        // "" rather than null.
        ContentValues movie = new ContentValues();
        movie.put("id", 3);
        movie.put("title", "Three");
        movie.put("rating", 7.5);
        movie.put("year", "2021");
        db.database.insert("fav_movies", null, movie);
        ContentValues serie = new ContentValues();
        serie.put("id", 3);
        serie.put("title", "Serie three");
        serie.put("rating", 6.0);
        db.database.insert("fav_series", null, serie);

        Movie three = db.getFavoriteMovies().get(0);
        assertEquals(7.5, three.rating, 0);
        assertEquals("2021", three.year);
        assertTrue(db.isFavorite(three));
        Serie serieThree = db.getFavoriteSeries().get(0);
        assertEquals("", serieThree.year);
        assertTrue(db.isFavorite(serieThree));
        // A movie whose id 4 has no row is not a favorite, and the lookup adds no row.
        Movie other = new Movie();
        other.id = 4;
        assertFalse(db.isFavorite(other));
        assertEquals(1, db.getFavoriteMovies().size());
    }
}
