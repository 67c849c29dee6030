/*
 * Shows a horizontal strip of category tiles for one content kind, chosen by the "TYPE" intent
 * extra: 1 live, 2 movies, 3 series, anything else closes the screen. onCreate fills categories
 * with an optional Favorites tile, a Latest tile for movies and series, and then the server
 * categories, taken from the shared Global list or fetched by one of the three AsyncTask loaders.
 * A loader parses the JSON off the UI thread, caches it in Global, appends it to categories and
 * installs a fresh adapter. The adapter reads categories directly, so a list change must be
 * followed by a new adapter. D-pad center and tile clicks pick the next screen the same way.
 */
package com.syrerix.mytv;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.HttpUtil;

public class MenuActivity extends AppCompatActivity {
    /**
     * Holds the "TYPE" extra, -1 when it is absent, and is passed on unchanged as "TYPE" to
     * whichever screen is opened.
     */
    public int type;
    public TextView titleView;
    public ImageView backgroundView, logoView;
    /**
     * This screen's own pager; its loaders set their adapter on it.
     */
    public ViewPager pager;
    /**
     * List order is pager order: Favorites first when present, then Latest, then server
     * categories. Items are only appended, so a position once shown keeps pointing at the same
     * category.
     */
    public final ArrayList<Category> categories = new ArrayList<>();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled here; the matching key-up and every other key go to the
        // superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && !categories.isEmpty()) {
                // Pager positions match indexes in categories, because the adapter is built
                // straight from that list; an empty list (still loading, or failed) opens nothing.
                int position = pager.getCurrentItem();
                Category category = categories.get(position);
                if (category != null) {
                    Intent intent;
                    // Server categories have positive ids and open a sub-menu. Favorites (id 0),
                    // Latest (id -1) and any other id of zero or below are routed by type instead.
                    if (category.id > 0) {
                        intent = new Intent(this, SubMenuActivity.class);
                    } else {
                        switch (category.type) {
                            case 1:
                                intent = new Intent(this, LivePlayer.class);
                                break;
                            case 2:
                                intent = new Intent(this, MovieActivity.class);
                                break;
                            case 3:
                                intent = new Intent(this, SerieActivity.class);
                                break;
                            default:
                                // An unknown type consumes nothing: returning false here also
                                // skips the superclass, so the key press is dropped.
                                return false;
                        }
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("TYPE", type);
                    // The whole Category goes along with its id, and the receiver gets both.
                    intent.putExtra("CATEGORY", category);
                    intent.putExtra("CATEGORY_ID", category.id);
                    startActivity(intent);
                    return true;
                }
            }
        }
        // Left and right presses reach the pager this way, which is how the user moves between
        // tiles.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_layout);

        titleView = findViewById(R.id.title);
        backgroundView = findViewById(R.id.background);
        logoView = findViewById(R.id.app_logo);

        // With no configured logo the view keeps whatever the layout gives it.
        if ((Global.logo != null) && (Global.logo.length() > 0)) {
            Glide.with(this).load(Global.logo).into(logoView);
        }

        pager = findViewById(R.id.viewpager);

        // A missing extra yields -1, which falls to the default branch and closes the screen.
        type = getIntent().getIntExtra("TYPE", -1);
        switch (type) {
            case 1:
                // live
                if ((Global.bg_live != null) && (Global.bg_live.length() > 0)) {
                    Glide.with(this).load(Global.bg_live).into(backgroundView);
                }
                titleView.setText(R.string.categories_live);

                // check favorites
                Cursor cursor = Global.db.database.rawQuery("select * from fav_channel limit 1", null); // check if we've any item in fav_channel
                // The query uses limit 1, so getCount is 0 or 1 and only says whether the
                // favorites table has any row.
                cursor.moveToFirst();
                int cnt = cursor.getCount();
                cursor.close();
                boolean exist = cnt > 0;
                if (exist) {
                    // favorites
                    Category category = new Category();
                    // Id 0 is not positive, so this tile opens LivePlayer with CATEGORY_ID 0
                    // rather than a sub-menu.
                    category.id = 0;
                    category.type = 1;
                    category.image = Global.icon_favoris;
                    category.title = "Favorites";
                    categories.add(category);
                }

                // live categories
                if (Global.liveList.isEmpty()) {
                    // If there are no favorites, categories stays empty here, no adapter is set
                    // below, and the loader's onPostExecute installs the first one.
                    new LiveCategoryLoader().execute();
                } else {
                    // Copies the cached entries into this screen's list, so no request is made.
                    categories.addAll(Global.liveList);
                }
                break;

            case 2:
                // movies
                if ((Global.bg_movies != null) && (Global.bg_movies.length() > 0)) {
                    Glide.with(this).load(Global.bg_movies).into(backgroundView);
                }
                titleView.setText(R.string.categories_movies);

                // check favorites
                cursor = Global.db.database.rawQuery("select * from fav_movies limit 1", null); // check if we've any item in fav_movies
                cursor.moveToFirst();
                cnt = cursor.getCount();
                cursor.close();
                exist = cnt > 0;
                if (exist) {
                    // favorites
                    Category category = new Category();
                    category.id = 0;
                    category.type = 2;
                    category.image = Global.icon_favoris;
                    category.title = "Favorites";
                    categories.add(category);
                }

                // last movies
                Category category = new Category();
                // Id -1 marks the Latest tile, which opens MovieActivity directly.
                category.id = -1;
                category.type = 2;
                category.image = Global.icon_latest;
                category.title = "Latest Movies";
                categories.add(category);

                // categories
                if (Global.movieList.isEmpty()) {
                    // The Latest tile makes the list non-empty, so an adapter is set right away
                    // and replaced when loading ends.
                    new MovieCategoryLoader().execute();
                } else {
                    categories.addAll(Global.movieList);
                }
                break;

            case 3:
                // series
                if ((Global.bg_series != null) && (Global.bg_series.length() > 0)) {
                    Glide.with(this).load(Global.bg_series).into(backgroundView);
                }
                titleView.setText(R.string.categories_series);

                // check favorites
                cursor = Global.db.database.rawQuery("select * from fav_series limit 1", null); // check if we've any item in fav_series
                cursor.moveToFirst();
                cnt = cursor.getCount();
                cursor.close();
                exist = cnt > 0;
                if (exist) {
                    // favorites
                    category = new Category();
                    category.id = 0;
                    category.type = 3;
                    category.image = Global.icon_favoris;
                    category.title = "Favorites";
                    categories.add(category);
                }

                // last series
                category = new Category();
                category.id = -1;
                category.type = 3;
                category.image = Global.icon_latest;
                category.title = "Latest Series";
                categories.add(category);

                // categories
                if (Global.serieList.isEmpty()) {
                    new SerieCategoryLoader().execute();
                } else {
                    categories.addAll(Global.serieList);
                }
                break;

            default:
                // onCreate carries on after finish(); the pager is still configured but gets no
                // adapter, because nothing was added.
                finish();
                break;
        }

        // Keeps up to ten pages on each side of the current one built, so nearby tiles are not
        // re-inflated while scrolling.
        pager.setOffscreenPageLimit(10);
        pager.setClipToPadding(false);
        // Example: width 1920 gives padding 768 each side, leaving a 384-pixel middle slot. With
        // clipToPadding off, neighbouring tiles still draw into the padding.
        int padding = (getResources().getDisplayMetrics().widthPixels) * 2 / 5; // side padding: 2/5 of screen width
        pager.setPadding(padding, 0, padding, 0);
        pager.setPageTransformer(false, new ScalePageTransformer());

        // An empty list gets no adapter now; a pending loader sets one when it finishes.
        if (!categories.isEmpty()) {
            CategoryPagerAdapter adapter = new CategoryPagerAdapter();
            pager.setAdapter(adapter);
        }
    }

    /**
     * Builds one tile per entry of categories, by index, and reads the list size live, so it
     * reflects appends only when the pager picks up a new adapter.
     */
    public final class CategoryPagerAdapter extends PagerAdapter {
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Inflated without attaching; the view is added to the container explicitly below.
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.swipe_item, container, false);

            TextView title = itemView.findViewById(R.id.title);
            ImageView icon = itemView.findViewById(R.id.image);

            // adjust item view to 1/5 of screen width
            int width = getResources().getDisplayMetrics().widthPixels;
            // A square icon one fifth of the screen width: 1920 gives 384 by 384, the width of the
            // middle slot left by the pager padding.
            int height = width / 5;
            icon.setLayoutParams(new LinearLayout.LayoutParams(height, height));

            // The position is fixed at creation, which stays valid because categories is only
            // appended to.
            icon.setOnClickListener(new ItemClickListener(position));

            Category category = categories.get(position);
            if (category != null) {
                title.setText(category.title);
                // The placeholder drawable shows while the image loads.
                Glide.with(MenuActivity.this).load(category.image).placeholder(R.drawable.no_image).into(icon);
            }

            container.addView(itemView, 0);
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
            // Undoes the addView from instantiateItem.
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page key returned by instantiateItem is the view itself, so identity comparison
            // is enough.
            return view.equals(object);
        }

        public final class ItemClickListener implements View.OnClickListener {
            public final int position;

            public ItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // Routes exactly as the D-pad center handler does, but a tap on an unknown type
                // just does nothing.
                Category category = categories.get(position);
                if (category != null) {
                    Intent intent;
                    if (category.id > 0) {
                        intent = new Intent(MenuActivity.this, SubMenuActivity.class);
                    } else {
                        switch (category.type) {
                            case 1:
                                intent = new Intent(MenuActivity.this, LivePlayer.class);
                                break;
                            case 2:
                                intent = new Intent(MenuActivity.this, MovieActivity.class);
                                break;
                            case 3:
                                intent = new Intent(MenuActivity.this, SerieActivity.class);
                                break;
                            default:
                                return;
                        }
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("TYPE", type);
                    intent.putExtra("CATEGORY", category);
                    intent.putExtra("CATEGORY_ID", category.id);
                    startActivity(intent);
                }
            }
        }
    }

    public final class ScalePageTransformer implements ViewPager.PageTransformer {
        /**
         * The scale a page reaches at the peak of the curve below.
         */
        private final static float MAX_SCALE = 1.1f;

        @Override
        public void transformPage(@NonNull View page, float position) {
            // largest at position 2, shrinking with the distance from it
            float scale = MAX_SCALE / (1 + (Math.abs(position - 2f) / 2));
            // Worked values: position 2 gives 1.1, positions 1 and 3 give 1.1 / 1.5 ≈ 0.73,
            // position 0 gives 1.1 / 2 = 0.55.
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }

    /**
     * Fetches the live categories when Global.liveList is empty; it is run without arguments, and
     * the URL comes from Global.
     */
    public final class LiveCategoryLoader extends AsyncTask<String, Integer, Boolean> {
        public final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public Boolean doInBackground(String... urls) {
            try {
                // A null body counts as failure, and the screen then falls back to whatever the
                // cache already holds.
                String json = HttpUtil.get(Global.getLiveCategories());
                if (json == null) {
                    return false;
                }

                // The response must be a top-level JSON array; anything else throws and the task
                // returns false.
                JSONArray categories = new JSONArray(json);
                JSONObject item;
                Category category;

                // A missing "id", "name" or "logo" key throws, ends the loop and makes the task
                // return false. Items parsed before that point are dropped with the task.
                for (int i = 0; i < categories.length(); i++) {
                    category = new Category();
                    item = categories.getJSONObject(i);
                    category.id = item.getInt("id");
                    // Every fetched entry is tagged live, though routing only uses type when the
                    // id is not positive.
                    category.type = 1;
                    category.title = item.getString("name");
                    category.image = item.getString("logo");
                    // Results are cached in Global.liveList by onPostExecute. Later openings of this
                    // menu with type 1 copy the list and skip the network request.
                    loaded.add(category);
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground. Only a whole list is cached, and only
            // once when two screens loaded it at the same time. It appends whatever
            // Global.liveList holds, and then replaces the adapter so the pager picks up the new
            // count.
            if (result && Global.liveList.isEmpty())
                Global.liveList.addAll(loaded);
            // After a failed request with an empty cache nothing is added, and the strip keeps
            // only the Favorites tile, if there was one.
            categories.addAll(Global.liveList);
            CategoryPagerAdapter adapter = new CategoryPagerAdapter();
            pager.setAdapter(adapter);
        }
    }

    /**
     * Follows the live loader step for step, but with the movie endpoint, type 2 and
     * Global.movieList.
     */
    public final class MovieCategoryLoader extends AsyncTask<String, Integer, Boolean> {
        public final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public Boolean doInBackground(String... urls) {
            try {
                String json = HttpUtil.get(Global.getMovieCategories());
                if (json == null) {
                    return false;
                }

                JSONArray categories = new JSONArray(json);
                JSONObject item;
                Category category;

                for (int i = 0; i < categories.length(); i++) {
                    category = new Category();
                    item = categories.getJSONObject(i);
                    category.id = item.getInt("id");
                    // Type 2 routes to MovieActivity for entries whose id is not positive.
                    category.type = 2;
                    category.title = item.getString("name");
                    category.image = item.getString("logo");
                    loaded.add(category);
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Fills the shared cache only when it is still empty, so another screen's list is
            // neither duplicated nor overwritten.
            if (result && Global.movieList.isEmpty())
                Global.movieList.addAll(loaded);
            // The appended entries come after Favorites and Latest, so their pager positions start
            // at 1 or 2.
            categories.addAll(Global.movieList);
            CategoryPagerAdapter adapter = new CategoryPagerAdapter();
            // A new adapter replaces the one set in onCreate, which still reports the old count.
            pager.setAdapter(adapter);
        }
    }

    /**
     * Same flow as the other two loaders, with the series endpoint, type 3 and Global.serieList.
     */
    public final class SerieCategoryLoader extends AsyncTask<String, Integer, Boolean> {
        public final ArrayList<Category> loaded = new ArrayList<>();

        @Override
        public Boolean doInBackground(String... urls) {
            try {
                String json = HttpUtil.get(Global.getSerieCategories());
                if (json == null) {
                    return false;
                }

                JSONArray categories = new JSONArray(json);
                JSONObject item;
                Category category;

                for (int i = 0; i < categories.length(); i++) {
                    category = new Category();
                    item = categories.getJSONObject(i);
                    category.id = item.getInt("id");
                    // Type 3 routes to SerieActivity for entries whose id is not positive.
                    category.type = 3;
                    category.title = item.getString("name");
                    category.image = item.getString("logo");
                    loaded.add(category);
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Fills the cache only from a complete, successful parse and only while it is still
            // empty.
            if (result && Global.serieList.isEmpty())
                Global.serieList.addAll(loaded);
            categories.addAll(Global.serieList);
            CategoryPagerAdapter adapter = new CategoryPagerAdapter();
            // Setting a fresh adapter makes the pager rebuild its pages from the enlarged list.
            pager.setAdapter(adapter);
        }
    }
}
