/*
 * Shows a grid of series for the category passed in the intent, and lets the user filter it by
 * year and search text and sort it. onCreate reads the TYPE and CATEGORY extras and picks a source
 * by category id. A positive id uses the category's list, fetched if empty; 0 uses favorites from
 * the database; -1 fetches the latest series. The two AsyncTasks parse a JSON reply off the main
 * thread into a private list. In onPostExecute they append it to category.series and copy that
 * list into adapter.series. The search box and both spinners call adapter.filterAndSort with the
 * current sort position, year position and search text.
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
import com.syrerix.mytv.model.Serie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpUtil;
import unnamed.SerieAdapter;

public class SerieActivity extends AppCompatActivity {

    /**
     * Holds the TYPE extra; onCreate calls finish() for any value other than 3, and -1 is what a
     * missing extra gives.
     */
    public int type = -1;

    /**
     * The category being shown. Its series list is what the filters work from and what the load
     * tasks append to.
     */
    public Category category = null;

    public RecyclerView recyclerView;

    public SerieAdapter adapter;

    public TextView pathText;

    public ImageView logo;

    public ImageView background;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_grid);

        background = findViewById(R.id.background);
        // The background image is loaded only when Global.bg_series is non-empty; otherwise the
        // view keeps what the layout gives it.
        if (Global.bg_series != null && Global.bg_series.length() > 0) Glide.with(this).load(Global.bg_series).into(background);

        logo = findViewById(R.id.app_logo);
        Glide.with(this).load(Global.logo).into(logo);

        pathText = findViewById(R.id.path);

        recyclerView = findViewById(R.id.recycler_view);

        type = getIntent().getIntExtra("TYPE", -1);
        if (type != 3) finish();

        // From API 33 the typed getSerializableExtra overload is used; older versions need the
        // untyped call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            category = getIntent().getSerializableExtra("CATEGORY", Category.class);
        else category = (Category) getIntent().getSerializableExtra("CATEGORY");
        // The return matters here, because every branch below reads category fields.
        if (category == null) {
            finish();
            return;
        }

        if (category.id > 0) {
            pathText.setText(category.title);
            // A category that arrives with series already in its list is shown as is; only an
            // empty list triggers a network fetch.
            if (category.series.isEmpty()) {
                new SeriesLoadTask().execute();
            }
            // The adapter receives the category's own list, which the load task appends to once
            // it has finished, while this adapter already exists.
            adapter = new SerieAdapter(this, category.series);
        } else if (category.id == 0) {
            pathText.setText(R.string.favorites_series);
            // Favorites replace whatever list the category carried and are read again from
            // Global.db every time the screen is created.
            category.series.clear();
            category.series.addAll(Global.db.getFavoriteSeries());
            adapter = new SerieAdapter(this, category.series);
        } else if (category.id == -1) {
            pathText.setText(R.string.latest_series);
            // The fetched latest series are appended to category.series and copied into the
            // adapter only when the task finishes.
            new LatestSeriesTask().execute();
            adapter = new SerieAdapter(this, null);
        } else finish();

        // The number of grid columns comes from Global.spanCount.
        recyclerView.setLayoutManager(new GridLayoutManager(this, Global.spanCount));
        // Keeps up to 30 off-screen item views so they can be shown again without rebinding.
        recyclerView.setItemViewCacheSize(30);
        recyclerView.setAdapter(adapter);

        final Spinner sortSpinner = findViewById(R.id.filter_rating);
        final Spinner yearSpinner = findViewById(R.id.filter_year);
        final ImageView searchButton = findViewById(R.id.search_button);
        final EditText searchText = findViewById(R.id.search_text);

        searchText.setOnKeyListener(new SearchKeyListener(searchText, searchButton, SerieActivity.this));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit passes category.series as the source, together with the current sort
                // and year positions and the full search text.
                adapter.filterAndSort(category.series, sortSpinner.getSelectedItemPosition(),
                        yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
            }
        });


        searchButton.setOnClickListener(new SearchToggleListener(searchText, searchButton));


        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        // Global.year is set from the device clock on each creation, and the year list below
        // counts back from it.
        Global.year = calendar.get(Calendar.YEAR);

        // Slot 0 is the label and slots 1 to 100 hold years in descending order; with current year
        // Y, position 1 is Y and position 100 is Y minus 99.
        String[] years = new String[101];
        years[0] = "Année";
        for (int i = 0; i < 100; i++) {
            int year = Global.year - i;
            years[i + 1] = String.valueOf(year);
        }
        ArrayAdapter<String> yearSpinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, years);
        yearSpinner.setAdapter(yearSpinnerAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With no category, the favorites read from the database are the source; otherwise
                // category.series is.
                if (category == null) {
                    adapter.filterAndSort(Global.db.getFavoriteSeries(), sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                } else {
                    adapter.filterAndSort(category.series, sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The order of these choices is the position passed to adapter.filterAndSort. Position 0
        // means no sorting.
        String[] sortOptions = {"Classer", "Par Rating Ascendant", "Par Rating Descendant", "Par Nom Ascendant", "Par Nom Descendant"};
        ArrayAdapter<String> sortSpinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, sortOptions);
        sortSpinner.setAdapter(sortSpinnerAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same source choice and the same three inputs as the year spinner, so
                // both spinners and the text box filter consistently.
                if (category == null) {
                    adapter.filterAndSort(Global.db.getFavoriteSeries(), sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                } else {
                    adapter.filterAndSort(category.series, sortSpinner.getSelectedItemPosition(),
                            yearSpinner.getSelectedItemPosition(), searchText.getText().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Delay and set focus
        CountDownTimer timer = new CountDownTimer(300, 300) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                recyclerView.requestFocus();
            }
        };
        // Counts down once over 300 ms; the tick interval equals the total, so onTick does no work
        // and only onFinish acts, moving focus to the grid.
        timer.start();
    }

    /**
     * Fetches the series of a positive-id category, then appends them to category.series and
     * copies that list into the adapter on the UI thread.
     */
    public final class SeriesLoadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Filled only on the background thread and read only in onPostExecute, after
         * doInBackground has returned.
         */
        public final ArrayList<Serie> loaded = new ArrayList<>();

        @Override
        public final Boolean doInBackground(String... strings) {
            // Returning false makes onPostExecute skip every change to the lists.
            if (category == null) return false;
            // A null reply from HttpUtil.fetch counts as a failed load.
            String result = HttpUtil.fetch(Global.getSeries(category.id));
            if (result == null) return false;
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Serie item = new Serie();
                    // getInt and getString throw when series_id or name is missing, and the catch
                    // below then rejects the whole reply.
                    item.id = object.getInt("series_id");
                    item.title = object.getString("name");
                    // A missing or JSON-null cover leaves item.image as the Serie default.
                    if (object.has("cover") && !object.isNull("cover")) {
                        item.image = object.getString("cover");
                    }
                    item.year = "";
                    item.rating = 0;
                    // The year is the text before the first hyphen; for a value shaped YYYY-MM-DD,
                    // indexOf gives 4 and substring(0, 4) gives the four-digit year. If the value
                    // has no hyphen or starts with one, the year stays empty.
                    if (object.has("releaseDate")) {
                        item.date = object.getString("releaseDate");
                        int idx = item.date.indexOf("-");
                        if (idx > 0) {
                            item.year = item.date.substring(0, idx);
                        }
                    }
                    // The rating must be present, non-null and non-empty; a value getDouble cannot
                    // parse throws, and the catch rejects the whole reply.
                    if (object.has("rating") && !object.isNull("rating") && !object.getString("rating").isEmpty()) {
                        item.rating = object.getDouble("rating");
                    }
                    // Items are collected apart; onPostExecute appends them to the shared list on
                    // the main thread, where the filters read it.
                    loaded.add(item);
                }
                return true;
            } catch (Exception e) {
                // A single bad entry discards every parsed item, because onPostExecute acts only
                // on true.
                return false;
            }
        }

        @Override
        public final void onPostExecute(Boolean result) {
            if (result && category != null) {
                // New items are appended to category.series rather than replacing it.
                category.series.addAll(loaded);
                ArrayList<Serie> items = adapter.series;
                // adapter.series is emptied and refilled from category.series, and
                // notifyDataSetChanged then rebinds every cell.
                items.clear();
                items.addAll(category.series);
                adapter.notifyDataSetChanged();
                recyclerView.requestFocus();
            }
        }
    }

    /**
     * Parses exactly as SeriesLoadTask does, but from Global.getLatestSeries(); the result goes
     * into the -1 category's list and then into the adapter.
     */
    public final class LatestSeriesTask extends AsyncTask<String, Void, Boolean> {
        public final ArrayList<Serie> loaded = new ArrayList<>();

        @Override
        public final Boolean doInBackground(String... strings) {
            if (category == null) return false;
            String result = HttpUtil.fetch(Global.getLatestSeries());
            if (result == null) return false;
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Serie item = new Serie();
                    item.id = object.getInt("series_id");
                    item.title = object.getString("name");
                    if (object.has("cover") && !object.isNull("cover")) {
                        item.image = object.getString("cover");
                    }
                    item.year = "";
                    item.rating = 0;
                    if (object.has("releaseDate")) {
                        item.date = object.getString("releaseDate");
                        int idx = item.date.indexOf("-");
                        if (idx > 0) {
                            item.year = item.date.substring(0, idx);
                        }
                    }
                    if (object.has("rating") && !object.isNull("rating") && !object.getString("rating").isEmpty()) {
                        item.rating = object.getDouble("rating");
                    }
                    loaded.add(item);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public final void onPostExecute(Boolean result) {
            if (result && category != null) {
                category.series.addAll(loaded);
                ArrayList<Serie> items = adapter.series;
                items.clear();
                items.addAll(category.series);
                adapter.notifyDataSetChanged();
                recyclerView.requestFocus();
            }
        }
    }
}
