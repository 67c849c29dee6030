/*
 * Shows a grid of movies for the category passed in the intent, taking its content from a source
 * chosen by category.id: a network download for positive ids, the local favourites database for 0
 * and the latest-movies feed for -1. The two tasks parse a JSON stream list off the main thread
 * into their own loaded list. On the main thread they append it to category.movies and rebuild the
 * adapter's list from it. The search text and the two spinners share one path: each change calls
 * adapter.filterMovies with the current sort position, year position and search text.
 */
package com.syrerix.mytv;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Category;
import com.syrerix.mytv.model.Movie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpUtil;
import unnamed.MovieAdapter;

public class MovieActivity extends AppCompatActivity {

    public ImageView background;
    public ImageView logo;

    public TextView pathText;
    public RecyclerView recyclerView;
    public MovieAdapter adapter;

    /**
     * Read from the TYPE extra; only 2 is accepted, and any other value, including the -1 default
     * when the extra is absent, calls finish().
     */
    public int type = -1;
    /**
     * The category from the intent; its movies list is what the filters read and what the tasks
     * append to.
     */
    public Category category = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_grid);

        background = findViewById(R.id.background);
        // The movie background is loaded only when a non-empty address is configured; otherwise
        // the layout's own background stays.
        if (Global.bg_movies != null && Global.bg_movies.length() > 0) {
            Glide.with(this)
                    .load(Global.bg_movies)
                    .into(background);
        }

        logo = findViewById(R.id.app_logo);
        Glide.with(this)
                .load(Global.logo)
                .into(logo);

        pathText = findViewById(R.id.path);
        recyclerView = findViewById(R.id.recycler_view);

        type = getIntent().getIntExtra("TYPE", -1);
        // finish() does not end this method, so the setup below still runs for a rejected type.
        if (type != 2) {
            finish();
        }

        // API 33 and later use the typed getSerializableExtra overload; older releases need the
        // untyped call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            category = getIntent().getSerializableExtra("CATEGORY", Category.class);
        } else {
            category = (Category) getIntent().getSerializableExtra("CATEGORY");
        }
        // category.id selects the source: positive ids are server categories, 0 is the favourites,
        // -1 is the latest movies, and any other id closes the screen.
        if (category == null) {
            finish();
        } else if (category.id > 0) {
            pathText.setText(category.title);
            // A category that arrives with movies already listed is shown as is; only an empty
            // list starts a download, whose results are appended in onPostExecute.
            if (category.movies.isEmpty()) {
                new CategoryMoviesTask().execute();
            }
            adapter = new MovieAdapter(MovieActivity.this, category.movies);
        } else if (category.id == 0) {
            pathText.setText(R.string.favorites_movies);

            // The favourites are reloaded from the database on each creation, replacing whatever
            // list came with the intent, so the grid matches what is stored when the screen opens.
            category.movies.clear();
            category.movies.addAll(Global.db.getFavoriteMovies());

            adapter = new MovieAdapter(MovieActivity.this, category.movies);
        } else if (category.id == -1) {
            pathText.setText(R.string.latest_movies);
            // The task starts before the adapter exists, but onPostExecute runs on the main thread
            // only after onCreate has returned, so adapter is set by then.
            new LatestMoviesTask().execute();
            adapter = new MovieAdapter(MovieActivity.this, null);
        } else {
            finish();
        }

        int spanCount = Global.spanCount;
        GridLayoutManager layoutManager = new GridLayoutManager(MovieActivity.this, spanCount);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        Spinner sortSpinner = findViewById(R.id.filter_rating);
        Spinner yearSpinner = findViewById(R.id.filter_year);

        ImageView searchButton = findViewById(R.id.search_button);
        EditText searchText = findViewById(R.id.search_text);

        searchText.setOnKeyListener(new SearchKeyListener(searchText, searchButton, this));

        // Each edit of the search text filters again, and every filter call passes all three
        // inputs, so text, sort and year combine rather than replace one another.
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                adapter.filterMovies(category.movies,
                        sortSpinner.getSelectedItemPosition(),
                        yearSpinner.getSelectedItemPosition(),
                        searchText.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        searchButton.setOnClickListener(new SearchToggleListener(searchText, searchButton));

        Calendar now = new GregorianCalendar();
        now.setTime(new Date());
        // Stores the current year in the shared Global.year, which also anchors the year list
        // below.
        Global.year = now.get(Calendar.YEAR);

        // Index 0 is the placeholder label and indices 1 to 100 count down from the current year:
        // if it is Y, position 1 is Y and position 100 is Y−99.
        String[] years = new String[101];
        years[0] = "Année";
        for(int i=0; i < 100; i++) {
            years[i+1] = String.valueOf(Global.year - i);
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, years);
        yearSpinner.setAdapter(yearAdapter);

        yearSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With no category the favourites are read from the database; otherwise the
                // category's own list is filtered.
                if (category == null) {
                    adapter.filterMovies(Global.db.getFavoriteMovies(),
                            sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(),
                            searchText.getText().toString());
                } else {
                    adapter.filterMovies(category.movies,
                            sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(),
                            searchText.getText().toString());
                }

            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Position 0 is the placeholder and positions 1 to 4 are the sort choices; as with the
        // year spinner, only the selected position reaches filterMovies.
        String[] options = new String[] { "Classer", "Par Rating Ascendant", "Par Rating Descendant", "Par Nom Ascendant", "Par Nom Descendant" };
        ArrayAdapter<String> optionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options);

        sortSpinner.setAdapter(optionAdapter);
        sortSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (category == null) {
                    adapter.filterMovies(Global.db.getFavoriteMovies(),
                            sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(),
                            searchText.getText().toString());
                } else {
                    adapter.filterMovies(category.movies,
                            sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(),
                            searchText.getText().toString());
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        /* set focus */
        new CountDownTimer(300, 300) {

            public void onTick(long millisUntilFinished) { }

            // A single 300 ms timer moves focus to the grid once, 300 ms after onCreate started
            // it, rather than at once.
            public void onFinish() {
                recyclerView.requestFocus();
            }

        }.start();

    }

    /**
     * Downloads the streams of category.id, then appends them to category.movies and copies that
     * list into the adapter on the UI thread.
     */
    public final class CategoryMoviesTask extends AsyncTask<String, String, Boolean> {
        public final ArrayList<Movie> loaded = new ArrayList<>();

        @Override
        public void onPreExecute() { }

        @Override
        public Boolean doInBackground(String... params) {

            // Without a category there is no id to request, so nothing is loaded.
            if (category == null) return false;

            // A null response counts as a failure and leaves the category unchanged.
            String data = HttpUtil.fetch(Global.getMovieStreams(category.id));

            if (data == null) return false;

            // Any exception, even in one entry, discards the whole batch: false is returned and
            // onPostExecute appends nothing.
            try {
                JSONArray jsonStreams = new JSONArray(data);
                for (int i = 0; i < jsonStreams.length(); i++) {
                    JSONObject jsonStream = jsonStreams.getJSONObject(i);

                    Movie m = new Movie();
                    // stream_id and name are required; a missing key throws and fails the entire
                    // load.
                    m.id = jsonStream.getInt("stream_id");
                    m.title = jsonStream.getString("name");

                    if (jsonStream.has("stream_icon") && !jsonStream.isNull("stream_icon")) {
                        m.image = jsonStream.getString("stream_icon");
                    }

                    // Defaults, so entries without year or rating keys still carry an empty year
                    // and a 0.0 rating.
                    m.year = "";
                    m.rating = 0.0;

                    if (jsonStream.has("annee_sortie") && !jsonStream.isNull("annee_sortie")) {
                        m.year = jsonStream.getString("annee_sortie");
                    }

                    // releaseDate overrides annee_sortie: for a value shaped YYYY-MM-DD the first
                    // '-' is at index 4, so the four characters before it become the year; a value
                    // with no '-', or one starting with it, keeps the earlier year.
                    if (jsonStream.has("releaseDate")) {
                        m.date = jsonStream.getString("releaseDate");
                        int pos = m.date.indexOf("-");
                        if (pos > 0) {
                            m.year = m.date.substring(0, pos);
                        }
                    }

                    // rating wins over rating_5based whenever its key exists and is not null; if
                    // it is an empty string the rating stays 0.0 and rating_5based is not
                    // consulted.
                    if (jsonStream.has("rating") && !jsonStream.isNull("rating")) {
                        if (!jsonStream.getString("rating").isEmpty()) {
                            m.rating = jsonStream.getDouble("rating");
                        }
                    } else if (jsonStream.has("rating_5based") && !jsonStream.isNull("rating_5based")) {
                        if (!jsonStream.getString("rating_5based").isEmpty()) {
                            // The 5-based value is doubled, so 3.5 becomes 7.0.
                            m.rating = jsonStream.getDouble("rating_5based") * 2;
                        }
                    }

                    // Items are collected apart; onPostExecute appends them to the shared category
                    // list on the main thread, where the filters read it.
                    loaded.add(m);
                }

                return true;
            }
            catch (Exception ex) {
                return false;
            }

        }

        @Override
        public void onPostExecute(Boolean res) {
            // On the main thread the downloaded entries are appended to category.movies, then the
            // adapter's own list is rebuilt from the whole category list before the grid is
            // redrawn.
            if (res && category != null) {
                category.movies.addAll(loaded);
                adapter.movies.clear();
                adapter.movies.addAll(category.movies);
                adapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Same flow as CategoryMoviesTask but for the latest-movies list; the JSON parsing is repeated
     * line for line, so a field change must be made in both tasks.
     */
    public final class LatestMoviesTask extends AsyncTask<String, String, Boolean> {
        public final ArrayList<Movie> loaded = new ArrayList<>();

        @Override
        public void onPreExecute() { }

        @Override
        public Boolean doInBackground(String... params) {

            // Only the category's presence is checked; its id is not used in this request.
            if (category == null) return false;

            String data = HttpUtil.fetch(Global.getLatestMovies());

            if (data == null) return false;

            try {
                JSONArray jsonStreams = new JSONArray(data);
                for (int i = 0; i < jsonStreams.length(); i++) {
                    JSONObject jsonStream = jsonStreams.getJSONObject(i);

                    Movie m = new Movie();
                    m.id = jsonStream.getInt("stream_id");
                    m.title = jsonStream.getString("name");

                    if (jsonStream.has("stream_icon") && !jsonStream.isNull("stream_icon")) {
                        m.image = jsonStream.getString("stream_icon");
                    }
                    m.year = "";
                    m.rating = 0.0;

                    if (jsonStream.has("annee_sortie") && !jsonStream.isNull("annee_sortie")) {
                        m.year = jsonStream.getString("annee_sortie");
                    }

                    if (jsonStream.has("releaseDate")) {
                        m.date = jsonStream.getString("releaseDate");
                        int pos = m.date.indexOf("-");
                        if (pos > 0) {
                            m.year = m.date.substring(0, pos);
                        }
                    }

                    if (jsonStream.has("rating") && !jsonStream.isNull("rating")) {
                        if (!jsonStream.getString("rating").isEmpty()) {
                            m.rating = jsonStream.getDouble("rating");
                        }
                    } else if (jsonStream.has("rating_5based") && !jsonStream.isNull("rating_5based")) {
                        if (!jsonStream.getString("rating_5based").isEmpty()) {
                            m.rating = jsonStream.getDouble("rating_5based") * 2;
                        }
                    }

                    loaded.add(m);
                }

                return true;
            }
            catch (Exception ex) {
                return false;
            }

        }

        @Override
        public void onPostExecute(Boolean res) {
            // The latest entries are appended to the category list rather than replacing it, and
            // the adapter list is then rebuilt from it.
            if (res && category != null) {
                category.movies.addAll(loaded);
                adapter.movies.clear();
                adapter.movies.addAll(category.movies);
                adapter.notifyDataSetChanged();
            }

        }

    }

}
