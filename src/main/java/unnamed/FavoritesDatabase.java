/*
 * The constructor opens favorites.db and keeps one writable handle that all methods use on the
 * caller's thread. Each table is keyed by item id, so adds, removes and checks all go by id. Reads
 * build model objects holding only the stored columns, leaving all other fields null or at their
 * defaults.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerix.mytv.model.Channel;
import com.syrerix.mytv.model.Movie;
import com.syrerix.mytv.model.Serie;

import java.util.ArrayList;

/**
 * The favourite channels, movies and series, one table each. The adapters write fav_movies and
 * fav_series straight through database.
 */
public final class FavoritesDatabase extends SQLiteOpenHelper {

    public final SQLiteDatabase database;

    public FavoritesDatabase(Context context) {
        // Version 1; raising it would make SQLite call onUpgrade on existing files.
        super(context, "favorites.db", null, 1);
        // Opening writable runs onCreate on first use, so the tables exist before any method runs.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table fav_channel (id integer primary key, title text, image text, url text)");
        db.execSQL("create table fav_movies (id integer primary key, title text, image text, url text, rating real, year text)");
        db.execSQL("create table fav_series (id integer primary key, title text, image text, rating real, year text)");
    }

    /**
     * Empty, so a higher version would leave the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addChannel(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("id", channel.id);
        values.put("title", channel.title);
        values.put("image", channel.image);
        values.put("url", channel.url);
        // insert returns -1 instead of throwing when the id is already stored, so adding a
        // favorite twice keeps the first row.
        database.insert("fav_channel", null, values);
    }

    public void removeChannel(Channel channel) {
        // Deleting an id that is not stored changes nothing.
        database.delete("fav_channel", "id=?", new String[]{String.valueOf(channel.id)});
    }

    public ArrayList<Channel> getChannels() {
        ArrayList<Channel> channels = new ArrayList<>();
        // The select order fixes the column indexes read below.
        try (Cursor cursor = database.rawQuery("select id, title, image, url from fav_channel", null)) {
            while (cursor.moveToNext()) {
                Channel channel = new Channel();
                channel.id = cursor.getInt(0);
                channel.title = cursor.getString(1);
                channel.image = cursor.getString(2);
                channel.url = cursor.getString(3);
                channels.add(channel);
            }
        }
        return channels;
    }

    public ArrayList<Movie> getFavoriteMovies() {
        ArrayList<Movie> movies = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("select id, title, image, url, rating, year from fav_movies", null)) {
            while (cursor.moveToNext()) {
                Movie movie = new Movie();
                movie.id = cursor.getInt(0);
                movie.title = cursor.getString(1);
                movie.image = cursor.getString(2);
                movie.url = cursor.getString(3);
                movie.rating = cursor.getDouble(4);
                // A null year becomes empty, matching Movie's default.
                movie.year = cursor.isNull(5) ? "" : cursor.getString(5);
                movies.add(movie);
            }
        }
        return movies;
    }

    public ArrayList<Serie> getFavoriteSeries() {
        ArrayList<Serie> series = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("select id, title, image, rating, year from fav_series", null)) {
            while (cursor.moveToNext()) {
                Serie serie = new Serie();
                serie.id = cursor.getInt(0);
                serie.title = cursor.getString(1);
                serie.image = cursor.getString(2);
                serie.rating = cursor.getDouble(3);
                // Series store no URL, so none is selected.
                serie.year = cursor.isNull(4) ? "" : cursor.getString(4);
                series.add(serie);
            }
        }
        return series;
    }

    public boolean isFavorite(Channel channel) {
        return exists("fav_channel", channel.id);
    }

    public boolean isFavorite(Movie movie) {
        return exists("fav_movies", movie.id);
    }

    public boolean isFavorite(Serie serie) {
        return exists("fav_series", serie.id);
    }

    private boolean exists(String table, int id) {
        // Fetches only the id column; any row counts as present.
        try (Cursor cursor = database.query(table, new String[]{"id"}, "id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.getCount() > 0;
        }
    }
}
