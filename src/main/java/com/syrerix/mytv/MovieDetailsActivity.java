/*
 * Shows the details of one Movie passed in the intent, first from the data it arrived with and
 * again after MovieDetailsTask has fetched fuller details by its id. The task writes the fetched
 * fields straight onto the shared movie object off the main thread, and onPostExecute calls
 * showMovie on the main thread to redraw. The play button hands that same object, with the stream
 * url set by the task, to MoviePlayer.
 */
package com.syrerix.mytv;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Movie;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpUtil;

public class MovieDetailsActivity extends AppCompatActivity
{
    public TextView title;
    public TextView year;
    public TextView genre;
    public TextView rating;
    public TextView cast;
    public TextView director;
    public TextView plot;
    public ImageView image;
    public ImageView background;
    public Button playButton;

    public int type = -1;
    public Movie movie;

    /**
     * Copies each displayed field from movie into the views; called once with the intent data and
     * again after the task, so fields the intent lacked appear on the second call. The rating is
     * shown as the double's text, 7.0 as "7.0".
     */
    public final void showMovie() {
        title.setText(movie.title);
        year.setText(movie.year);
        genre.setText(movie.genre);
        cast.setText(movie.cast);
        director.setText(movie.director);
        plot.setText(movie.plot);
        rating.setText(String.valueOf(movie.rating));

        Glide.with(MovieDetailsActivity.this)
                .load(movie.image)
                .into(image);

        Glide.with(MovieDetailsActivity.this)
                .load(movie.background)
                .into(background);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        type = getIntent().getIntExtra("TYPE", -1);
        // finish() does not stop onCreate, so another type still shows a given movie; a missing
        // movie returns below.
        if (type != 2) {
            finish();
        }
        // Typed extra on API 33 and later, untyped with a cast before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            movie = getIntent().getSerializableExtra("MOVIE", Movie.class);
        } else {
            movie = (Movie) getIntent().getSerializableExtra("MOVIE");
        }
        if (movie == null) {
            finish();
            return;
        }

        // The layout is inflated only once a movie is known, so a screen closed for lack of one
        // never builds its views.
        setContentView(R.layout.layout_details);

        title = findViewById(R.id.title);
        year = findViewById(R.id.year);
        genre = findViewById(R.id.genre);
        rating = findViewById(R.id.rating);
        cast = findViewById(R.id.cast);
        plot = findViewById(R.id.plot);
        image = findViewById(R.id.image);
        background = findViewById(R.id.background);
        director = findViewById(R.id.director);
        playButton = findViewById(R.id.playVideo);

        showMovie();

        new MovieDetailsTask().execute();

        findViewById(R.id.playVideo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The url comes last from MovieDetailsTask, so without it there is nothing to play
                // yet and the task may still be writing the movie.
                if (movie.url == null) return;
                Intent playerActivity = new Intent(MovieDetailsActivity.this, MoviePlayer.class);
                playerActivity.putExtra("TYPE", type);
                // The same Movie object, updated by MovieDetailsTask (including url), is passed to
                // the player.
                playerActivity.putExtra("MOVIE", movie);
                startActivity(playerActivity);
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Focus goes to the play button each time the screen returns to the front, including after
        // the player closes.
        playButton.requestFocus();
    }

    /**
     * Fills movie from the server's detail record. Each field is overwritten only when its key is
     * present, so missing keys keep the values from the intent. An exception midway returns false,
     * but the fields already written stay on the movie.
     */
    public final class MovieDetailsTask extends AsyncTask<String, String, Boolean> {

        @Override
        public Boolean doInBackground(String... params) {

            if (movie == null) return false;

            String data = HttpUtil.fetch(Global.getMovieDetails(movie.id));

            if (data == null) return false;

            try {

                JSONObject jsonDetail = new JSONObject(data);
                if (jsonDetail.has("info")) {
                    JSONObject jsonInfo = jsonDetail.getJSONObject("info");

                    if (jsonInfo.has("o_name")) {
                        movie.oTitle = jsonInfo.getString("o_name");
                    }

                    if (jsonInfo.has("backdrop_path")) {
                        // Only the first backdrop is used; an empty array leaves background
                        // unchanged.
                        JSONArray jsonBackdropPath = jsonInfo.getJSONArray("backdrop_path");
                        if (jsonBackdropPath.length() > 0) {
                            movie.background = jsonBackdropPath.getString(0);
                        }
                    }

                    // Same year rule as the grid, under the lowercase key releasedate: the text
                    // before the first '-' becomes the year, and a value without one keeps the
                    // previous year.
                    if (jsonInfo.has("releasedate")) {
                        movie.date = jsonInfo.getString("releasedate");
                        int pos = movie.date.indexOf("-");
                        if (pos > 0) {
                            movie.year = movie.date.substring(0, pos);
                        }
                    }

                    if (jsonInfo.has("genre")) {
                        movie.genre = jsonInfo.getString("genre");
                    }

                    if (jsonInfo.has("cast")) {
                        movie.cast = jsonInfo.getString("cast");
                    }

                    if (jsonInfo.has("director")) {
                        movie.director = jsonInfo.getString("director");
                    }

                    if (jsonInfo.has("plot")) {
                        movie.plot = jsonInfo.getString("plot");
                    }

                    if (jsonInfo.has("age")) {
                        movie.age = jsonInfo.getString("age");
                    }

                }

                // The playable address sits in movie_data, apart from info; when direct_source is
                // absent url stays null and the play button does nothing.
                if (jsonDetail.has("movie_data")) {
                    JSONObject jsonInfo = jsonDetail.getJSONObject("movie_data");

                    if (jsonInfo.has("direct_source")) {
                        movie.url = jsonInfo.getString("direct_source");
                    }
                }

                return true;
            }
            catch (Exception ex) {
                return false;
            }

        }

        @Override
        public void onPostExecute(Boolean res) {
            // A screen closed meanwhile takes no image loads.
            if (movie != null && res && !isDestroyed()) {
                showMovie();
            }
        }

    }

}
