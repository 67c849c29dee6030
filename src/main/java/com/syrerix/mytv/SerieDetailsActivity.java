/*
 * Shows the details of one series passed as the SERIE extra, and opens EpisodePlayer with that
 * same object. onCreate fills the views from the object it received and then starts
 * DetailsLoadTask. DetailsLoadTask writes info fields onto serie directly on the background
 * thread. It swaps in the episodes in onPostExecute, then runs populateViews again. onResume puts
 * focus back on the play button.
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
import com.syrerix.mytv.model.Episode;
import com.syrerix.mytv.model.Serie;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpUtil;

public class SerieDetailsActivity extends AppCompatActivity {

    public int type = -1;

    /**
     * A single object shared by the views, the load task and the play button's intent, so every
     * update to it reaches all three.
     */
    public Serie serie = null;

    public TextView titleText;

    public TextView yearText;

    public TextView genreText;

    public TextView castText;

    public TextView directorText;

    public TextView plotText;

    public TextView ratingText;

    public ImageView imageView;

    public Button playButton;

    public ImageView backgroundView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_details);

        titleText = findViewById(R.id.title);
        yearText = findViewById(R.id.year);
        genreText = findViewById(R.id.genre);
        ratingText = findViewById(R.id.rating);
        castText = findViewById(R.id.cast);
        plotText = findViewById(R.id.plot);
        imageView = findViewById(R.id.image);
        backgroundView = findViewById(R.id.background);
        directorText = findViewById(R.id.director);
        playButton = findViewById(R.id.playVideo);

        type = getIntent().getIntExtra("TYPE", -1);
        // Any TYPE other than 3, including the -1 a missing extra gives, calls finish().
        if (type != 3) finish();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            serie = getIntent().getSerializableExtra("SERIE", Serie.class);
        else serie = (Serie) getIntent().getSerializableExtra("SERIE");
        if (serie == null) {
            finish();
            return;
        }

        // Views are filled first from the object received, so the screen has content before the
        // fetch returns.
        populateViews();
        new DetailsLoadTask().execute();

        findViewById(R.id.playVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SerieDetailsActivity.this, EpisodePlayer.class);
                intent.putExtra("TYPE", type);
                // The serie is passed with whatever episodes were loaded by the time of the click.
                // If the click comes before DetailsLoadTask finishes, its episode list may still
                // be empty.
                intent.putExtra("SERIE", serie);
                startActivity(intent);
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every resume, including coming back from EpisodePlayer, so the play button keeps
        // focus.
        playButton.requestFocus();
    }

    /**
     * Called once from onCreate and again after a successful load, so it must read only serie
     * fields.
     */
    public final void populateViews() {
        titleText.setText(serie.title);
        yearText.setText(serie.year);
        genreText.setText(serie.genre);
        castText.setText(serie.cast);
        directorText.setText(serie.director);
        plotText.setText(serie.plot);
        // The rating is a double, so String.valueOf shows 7.5 as "7.5" and 0 as "0.0".
        ratingText.setText(String.valueOf(serie.rating));
        Glide.with(this).load(serie.image).into(imageView);
        Glide.with(this).load(serie.background).into(backgroundView);
    }

    /**
     * Loads the full info and episodes for the serie and writes them into the same Serie object
     * that the play button sends on: the info straight away, the episodes once the task is done.
     */
    public final class DetailsLoadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Stays null unless the reply has an episodes key; null tells onPostExecute to keep the
         * current list.
         */
        public ArrayList<Episode> loaded;

        @Override
        public final Boolean doInBackground(String... strings) {
            if (serie == null) return false;
            // A null reply from HttpUtil.fetch returns false, and nothing on screen changes.
            String result = HttpUtil.fetch(Global.getSerieDetails(serie.id));
            if (result == null) return false;
            try {
                JSONObject object = new JSONObject(result);
                if (object.has("info")) {
                    JSONObject info = object.getJSONObject("info");
                    // Each info field is overwritten only when its key is present; a missing key
                    // keeps the value that came with the intent.
                    if (info.has("cover")) {
                        serie.image = info.getString("cover");
                    }
                    if (info.has("releaseDate")) {
                        serie.date = info.getString("releaseDate");
                        // For a value shaped YYYY-MM-DD, indexOf gives 4, so year becomes the
                        // first four characters; if there is no hyphen, or the value starts with
                        // one, year keeps its old value.
                        int idx = serie.date.indexOf("-");
                        if (idx > 0) {
                            serie.year = serie.date.substring(0, idx);
                        }
                    }
                    if (info.has("genre")) {
                        serie.genre = info.getString("genre");
                    }
                    if (info.has("cast")) {
                        serie.cast = info.getString("cast");
                    }
                    if (info.has("director")) {
                        serie.director = info.getString("director");
                    }
                    if (info.has("plot")) {
                        serie.plot = info.getString("plot");
                    }
                    if (info.has("backdrop_path")) {
                        JSONArray array = info.getJSONArray("backdrop_path");
                        // Only the first backdrop entry is used, and an empty array leaves
                        // background unchanged.
                        if (array.length() > 0) {
                            serie.background = array.getString(0);
                        }
                    }
                }
                if (object.has("episodes")) {
                    // The episode list is replaced, on the main thread, only when the response
                    // contains episodes, so a reply without them keeps the old list.
                    loaded = new ArrayList<>();
                    JSONObject episodes = object.getJSONObject("episodes");
                    // Episodes are appended in the order the episodes object returns its keys,
                    // group by group; nothing here sorts them by season or number.
                    Iterator<String> iterator = episodes.keys();
                    while (iterator.hasNext()) {
                        JSONArray array = episodes.getJSONArray(iterator.next());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject episodeJson = array.getJSONObject(i);
                            Episode episode = new Episode();
                            // A missing id, title, episode_num, season or direct_source throws.
                            // The info already written stays on serie, but onPostExecute then
                            // neither swaps episodes nor refreshes the views.
                            episode.id = episodeJson.getInt("id");
                            episode.title = episodeJson.getString("title");
                            episode.episode = episodeJson.getInt("episode_num");
                            episode.season = episodeJson.getInt("season");
                            episode.url = episodeJson.getString("direct_source");
                            loaded.add(episode);
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public final void onPostExecute(Boolean result) {
            // A screen closed meanwhile takes no image loads.
            if (serie != null && result && !isDestroyed()) {
                if (loaded != null) {
                    // Clearing and refilling keeps the same list object that serie already holds,
                    // instead of assigning a new one.
                    serie.episodes.clear();
                    serie.episodes.addAll(loaded);
                }
                populateViews();
            }
        }
    }
}
