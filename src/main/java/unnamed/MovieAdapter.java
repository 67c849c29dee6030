/*
 * Keeps its own copy of a movie list and binds each entry into a grid row showing poster, title,
 * year, rating and a favourite marker. filterMovies rebuilds that copy from a source list by year
 * and title, optionally sorts it, and refreshes the whole grid. A tap opens the details screen,
 * which requires the adapter's context to be a MovieActivity. A long press toggles the movie in
 * the fav_movies table through Global.db and rebinds that row so the marker follows. Row listeners
 * capture the bound position and read whatever movie sits at that index when they fire.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.Global;
import com.syrerix.mytv.MovieActivity;
import com.syrerix.mytv.MovieDetailsActivity;
import com.syrerix.mytv.R;
import com.syrerix.mytv.model.Movie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class MovieAdapter extends RecyclerView.Adapter {
    /**
     * The list the grid shows. It is never replaced, only cleared and refilled, so every listener
     * reads the current contents.
     */
    public final ArrayList<Movie> movies;
    public final Context context;

    public MovieAdapter(Context context, ArrayList<Movie> movies) {
        // Copying means later changes to the caller's list don't reach the grid; a null list gives
        // an empty grid.
        this.movies = new ArrayList<>();
        if (movies != null) {
            this.movies.addAll(movies);
        }
        this.context = context;
    }

    /**
     * Keeps movies matching both filters, then sorts: 1 rating ascending, 2 rating descending, 3
     * name ascending, 4 name descending; any other sort value keeps source order. title must not
     * be null.
     */
    public final void filterMovies(ArrayList<Movie> movies, int sort, int year, String title) {
        // The source must be a different list from this.movies, because clearing first would leave
        // nothing to filter.
        this.movies.clear();

        // Both sides are lower-cased, so the title match ignores case; an empty title disables the
        // title filter.
        String query = title.toLowerCase();

        // a non-zero year selects the year counted back from Global.year (1 = Global.year)
        String yearInt = String.valueOf(Global.year - year + 1);

        for (Movie movie : movies) {

            // A movie passes only when both tests hold: year is 0, or its year string has four
            // characters and equals the computed one; and the query is empty, or the lower-cased
            // title contains it. For example, year 3 wants Global.year minus 2.
            if ((year == 0 || (movie.year.length() == 4 && yearInt.contentEquals(movie.year))) && (query.length() == 0 || movie.title.toLowerCase().contains(query))) {
                this.movies.add(movie);
            }
        }
        // Sorting runs after filtering and on the adapter's copy only; Collections.sort is stable,
        // so ties keep source order.
        if (sort == 1) {
            Collections.sort(this.movies, new ByRatingComparator());
        } else if (sort == 2) {
            // reverseOrder flips the comparator, putting the highest rating first.
            Collections.sort(this.movies, Collections.reverseOrder(new ByRatingComparator()));
        } else if (sort == 3) {
            Collections.sort(this.movies, new ByTitleComparator());

        } else if (sort == 4) {
            Collections.sort(this.movies, Collections.reverseOrder(new ByTitleComparator()));
        }
        // Both membership and order may have changed, so the whole list is refreshed rather than
        // single rows.
        notifyDataSetChanged();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Holders only come from onCreateViewHolder, which builds nothing but MovieViewHolder.
        MovieViewHolder holder = (MovieViewHolder) viewHolder;
        Movie movie = this.movies.get(position);
        // Each branch sets visibility explicitly because a recycled row may carry the state of its
        // previous movie.
        if (movie.year == null || movie.year.isEmpty()) {
            holder.yearView.setVisibility(View.GONE);
        } else {
            holder.yearView.setVisibility(View.VISIBLE);
            holder.yearView.setText(movie.year);
        }
        // A zero rating hides the badge; any other value is shown after a star, e.g. 7.5 gives
        // "★7.5".
        if (movie.rating == 0.0d) {
            holder.ratingView.setVisibility(View.GONE);
        } else {
            holder.ratingView.setVisibility(View.VISIBLE);
            holder.ratingView.setText("★" + movie.rating);
        }
        holder.titleView.setText(movie.title);
        // With no image the poster view is cleared, so a recycled row doesn't keep the poster of
        // its previous movie.
        if (movie.image != null && !movie.image.isEmpty()) {
            Glide.with(holder.itemView).load(movie.image).into(holder.posterView);
        } else {
            Glide.with(holder.itemView).clear(holder.posterView);
        }
        // Listeners are rebuilt on each bind with the current position, replacing those from the
        // row's earlier use.
        holder.itemView.setOnClickListener(new MovieClickListener(position));
        holder.itemView.setOnLongClickListener(new FavoriteLongClickListener(position));
        // Lets the row take focus, so focus changes reach MovieFocusListener.
        holder.itemView.setFocusable(true);
        holder.itemView.setOnFocusChangeListener(new MovieFocusListener(holder));
        // The database is asked on every bind, so the marker reflects a long-press toggle once
        // notifyItemChanged rebinds the row.
        if (Global.db.isFavorite(movie)) {
            holder.favIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached; RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.grid_item_v, parent, false);
        return new MovieViewHolder(itemView);
    }

    @Override
    public final int getItemCount() {
        return this.movies.size();
    }

    public final class MovieClickListener implements View.OnClickListener {
        /**
         * An index into movies taken at bind time; if the list is refiltered, it refers to
         * whatever movie now holds that index.
         */
        public final int position;

        public MovieClickListener(int position) {
            this.position = position;
        }

        @Override
        public final void onClick(View view) {

            Movie movie = movies.get(position);
            if (movie != null) {
                // The context must be a MovieActivity or this cast throws; its type and category
                // travel with the movie to the details screen.
                MovieActivity activity = (MovieActivity) context;
                Intent intent = new Intent(activity, MovieDetailsActivity.class);
                intent.putExtra("TYPE", activity.type);
                intent.putExtra("CATEGORY", activity.category);
                intent.putExtra("MOVIE", movie);
                activity.startActivity(intent);
            }
        }
    }


    public final class FavoriteLongClickListener implements View.OnLongClickListener {
        public final int position;

        public FavoriteLongClickListener(int position) {
            this.position = position;
        }


        @Override
        public final boolean onLongClick(View view) {
            Movie movie = movies.get(position);
            // Present favourites are deleted by id; absent ones are inserted with all their
            // display fields, so the table holds enough to show the movie on its own.
            if (Global.db.isFavorite(movie)) {
                Global.db.database.delete("fav_movies", "id=" + movie.id, null);
            } else {
                ContentValues values = new ContentValues();
                values.put("id", movie.id);
                values.put("title", movie.title);
                values.put("image", movie.image);
                values.put("url", movie.url);
                values.put("rating", movie.rating);
                values.put("year", movie.year);
                Global.db.database.insert("fav_movies", null, values);
            }
            // Rebinding only this row re-runs isFavorite for it; returning true consumes the long
            // press so no click follows.
            notifyItemChanged(position);
            return true;
        }
    }

    public static final class ByRatingComparator implements Comparator<Movie> {
        @Override
        public int compare(Movie first, Movie second) {
            // Ascending order, so unrated movies (rating 0, badge hidden) come first.
            return Double.compare(first.rating, second.rating);
        }
    }

    public static final class ByTitleComparator implements Comparator<Movie> {
        @Override
        public int compare(Movie first, Movie second) {
            // Case-insensitive, so "alpha" and "Alpha" compare equal.
            return first.title.compareToIgnoreCase(second.title);
        }
    }

    public final static class MovieViewHolder extends RecyclerView.ViewHolder {
        public final ImageView favIcon;
        public final ImageView posterView;
        public final TextView titleView;
        public final TextView yearView;
        public final TextView ratingView;

        public MovieViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with these ids; findViewById returns null for any
            // it lacks.
            this.yearView = itemView.findViewById(R.id.year);
            this.titleView = itemView.findViewById(androidx.media.R.id.text);
            this.posterView = itemView.findViewById(R.id.image);
            this.ratingView = itemView.findViewById(R.id.rating);
            this.favIcon = itemView.findViewById(R.id.grid_fav);
        }
    }
}
