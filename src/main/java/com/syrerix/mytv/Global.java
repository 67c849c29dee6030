/*
 * Holds process-wide state that the activities share through static fields: device identity, the
 * last server status and message, server-supplied image URLs, user preferences for the player and
 * grid columns, and cached category lists. LoginActivity fills most of these fields before
 * MainActivity reads them, so any read before login sees the defaults. The static initializer
 * loads the native library. The native methods each return a string; the login and main screens
 * pass the results of getLogin, getRestore and getUpdate to HttpUtil.fetch.
 */
package com.syrerix.mytv;

import android.content.SharedPreferences;

import com.syrerix.mytv.model.Category;

import java.util.ArrayList;

import unnamed.AltPlayerFragment;
import unnamed.FavoritesDatabase;
import unnamed.MediaControl;
import unnamed.PlayerFragment;

public class Global {

    /**
     * Set to -1 before each login or restore request and then to the server's "status" value;
     * LoginActivity treats 1 as success.
     */
    public static int status;
    /**
     * Message shown after a request: the server's "msg" when present, otherwise a fallback set
     * locally before the request or the parse.
     */
    public static String msg;

    public static String model = "";
    public static String code = "";
    public static String mac = "";
    public static String sn = "";

    /**
     * Created in LoginActivity.onCreate from the "user_info" file, so it is null until that
     * activity has run.
     */
    public static SharedPreferences spGlobal;
    public static SharedPreferences.Editor edGlobal;

    /**
     * A successful login clears all three lists; the lookups below scan them.
     */
    public static ArrayList<Category> liveList = new ArrayList<>();
    public static ArrayList<Category> movieList = new ArrayList<>();
    public static ArrayList<Category> serieList = new ArrayList<>();

    public static int version;
    public static String expire;
    public static int year;

    public static FavoritesDatabase db;

    public static String menu_live = null;
    public static String menu_movies = null;
    public static String menu_series = null;
    public static String menu_settings = null;

    public static String icon_favoris = null;
    public static String icon_latest = null;
    public static String logo = null;
    public static String background = null;
    public static String bg_live = null;
    public static String bg_movies = null;
    public static String bg_series = null;
    public static String bg_settings = null;

    public static String link;

    public static String password = "0000";

    /**
     * Read from the "player" preference after login; getPlayer maps 0 and 1 to a fragment type.
     */
    public static int player = 0;

    /**
     * Read from the "spanCount" preference after login, with 6 as the default.
     */
    public static int spanCount = 6;

    /**
     * Linear scan that returns the first category whose id matches, or null when there is no match
     * or the list is empty.
     */
    public static Category getLiveCatById(int id) {

        Category cat;
        for (int i = 0; i < liveList.size(); i++) {
            cat = liveList.get(i);
            if (cat.id == id) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Same scan as getLiveCatById, over movieList.
     */
    public static Category getMovieCatById(int id) {

        Category cat;
        for (int i = 0; i < movieList.size(); i++) {
            cat = movieList.get(i);
            if (cat.id == id) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Same scan as getLiveCatById, over serieList.
     */
    public static Category getSerieCatById(int id) {

        Category cat;
        for (int i = 0; i < serieList.size(); i++) {
            cat = serieList.get(i);
            if (cat.id == id) {
                return cat;
            }
        }
        return null;
    }

    // Returns the player matching the stored preference, or null for an unknown value
    public static MediaControl getPlayer(){
        switch(player){
            case 0:
                // Each call builds a new fragment instance rather than reusing one.
                return new PlayerFragment();
            case 1:
                return new AltPlayerFragment();
            default:
                return null;
        }
    }

    public static native String getLogin();

    public static native String getRestore();

    public static native String getUpdate();

    public static native String getLatestMovies();

    public static native String getLatestSeries();

    public static native String getLiveCategories();

    public static native String getMovieCategories();

    public static native String getSerieCategories();

    public static native String getMovieSubCategories(int category_id);

    public static native String getSerieSubCategories(int category_id);

    public static native String getLiveSubCategories(int category_id);

    public static native String getLiveStreams(int category_id);

    public static native String getMovieStreams(int category_id);

    public static native String getSeries(int category_id);

    public static native String getLiveStreamEpg(int stream_id);

    public static native String getLiveCategoryEpg(int category_id);

    public static native String getMovieDetails(int stream_id);

    public static native String getSerieDetails(int series_id);

    public static native String decode64(String text);

    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // any native method here is called.
        System.loadLibrary("native-lib");
    }
}
