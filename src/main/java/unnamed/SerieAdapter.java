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
import com.syrerix.mytv.R;
import com.syrerix.mytv.SerieActivity;
import com.syrerix.mytv.SerieDetailsActivity;
import com.syrerix.mytv.model.Serie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter for the serie recycler view.
 */
public final class SerieAdapter extends RecyclerView.Adapter {

    // Instance variables.
    public final Context context;
    public final ArrayList<Serie> series;

    /**
     * Creates an instance of this adapter.
     *
     * @param context the activity context.
     */
    public SerieAdapter(Context context, ArrayList<Serie> series) {
        // The adapter keeps its own list, so later changes to the caller's list do not change what
        // is shown. A null argument gives an empty list.
        this.series = new ArrayList<>();
        if (series != null) {
            this.series.addAll(series);
        }
        this.context = context;
    }

    /**
     * Filters and sorts the serie recycler view.
     *
     * @param series  the series.
     * @param sortId  the sort id.
     * @param yearId  the year id.
     * @param search  the search query.
     */
    public final void filterAndSort(ArrayList<Serie> series, int sortId, int yearId, String search) {
        // Clear list.
        this.series.clear();
        // Add possible search results.
        search = search.toLowerCase();
        // yearId 1 selects Global.year, and yearId 3 selects Global.year - 2. yearId 0 turns the
        // year filter off.
        String year = String.valueOf(Global.year - yearId + 1);
        for (Serie serie : series) {
            // While filtering by year, a serie whose year is not exactly four characters is always
            // excluded.
            if (yearId != 0 && (serie.year.length() != 4 || !year.contentEquals(serie.year))) {
                continue;
            }
            // An empty search matches every title. A null search fails earlier, at toLowerCase.
            if (search.length() != 0 && !serie.title.toLowerCase().contains(search)) {
                continue;
            }
            this.series.add(serie);
        }
        // Sort the list.
        if (sortId == 1) {
            // A sortId outside 1 to 4 leaves the filtered list in input order.
            Collections.sort(this.series, new ByRatingComparator());
        } else if (sortId == 2) {
            Collections.sort(this.series, new ByRatingDescendingComparator());
        } else if (sortId == 3) {
            Collections.sort(this.series, new ByTitleComparator());
        } else if (sortId == 4) {
            Collections.sort(this.series, new ByTitleDescendingComparator());
        }
        // Notify the recycler view of new updates.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SerieViewHolder serieHolder = (SerieViewHolder) holder;
        Serie serie = this.series.get(position);
        // An empty year hides the view rather than showing a blank field.
        if (serie.year.length() == 0) {
            serieHolder.yearView.setVisibility(View.GONE);
        } else {
            serieHolder.yearView.setVisibility(View.VISIBLE);
            serieHolder.yearView.setText(serie.year);
        }
        // A rating of 0 is treated as no rating and hides the view.
        if (serie.rating == 0) {
            serieHolder.ratingView.setVisibility(View.GONE);
        } else {
            serieHolder.ratingView.setVisibility(View.VISIBLE);
            String rating = "\u2605" + serie.rating;
            serieHolder.ratingView.setText(rating);
        }
        serieHolder.titleView.setText(serie.title);

        // Load art.
        Glide.with(serieHolder.itemView)
                .load(serie.image)
                .into(serieHolder.imageView);

        // Add on click listener.
        serieHolder.itemView.setOnClickListener(new SerieClickListener(position));
        serieHolder.itemView.setOnLongClickListener(new SerieLongClickListener(position));

        // Set the focusable settings.
        serieHolder.itemView.setFocusable(true);
        serieHolder.itemView.setOnFocusChangeListener(new MovieFocusListener(serieHolder));

        // Check for favorite.
        boolean isFavorite = Global.db.isFavorite(serie);
        if (isFavorite) {
            serieHolder.favView.setVisibility(View.VISIBLE);
        } else {
            serieHolder.favView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the grid item view.
        View itemView = LayoutInflater.from(this.context)
                .inflate(R.layout.grid_item_v, parent, false);
        // Return the serie view holder.
        return new SerieViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.series.size();
    }

    /**
     * Rating ascending.
     */
    public static final class ByRatingComparator implements Comparator<Serie> {
        @Override
        public int compare(Serie first, Serie second) {
            return Double.compare(first.rating, second.rating);
        }
    }

    /**
     * Rating descending.
     */
    public static final class ByRatingDescendingComparator implements Comparator<Serie> {
        @Override
        public int compare(Serie first, Serie second) {
            return Double.compare(second.rating, first.rating);
        }
    }

    /**
     * Name ascending.
     */
    public static final class ByTitleComparator implements Comparator<Serie> {
        @Override
        public int compare(Serie first, Serie second) {
            return first.title.compareToIgnoreCase(second.title);
        }
    }

    /**
     * Name descending.
     */
    public static final class ByTitleDescendingComparator implements Comparator<Serie> {
        @Override
        public int compare(Serie first, Serie second) {
            return second.title.compareToIgnoreCase(first.title);
        }
    }

    /**
     * Custom serie view holder for the serie recycler view.
     */
    public static final class SerieViewHolder extends RecyclerView.ViewHolder {

        // Instance variables.
        public final TextView yearView, titleView, ratingView;
        public final ImageView imageView, favView;

        /**
         * Creates an instance of the view holder.
         *
         * @param itemView the item view.
         */
        public SerieViewHolder(View itemView) {
            super(itemView);
            this.yearView = itemView.findViewById(R.id.year);
            this.titleView = itemView.findViewById(androidx.media.R.id.text);
            this.imageView = itemView.findViewById(R.id.image);
            this.ratingView = itemView.findViewById(R.id.rating);
            this.favView = itemView.findViewById(R.id.grid_fav);
        }
    }

    /**
     * Custom open details listener.
     */
    public final class SerieClickListener implements View.OnClickListener {

        // The serie position id.
        public final int position;

        /**
         * Creates an instance of this custom open details listener.
         *
         * @param position the serie position id.
         */
        public SerieClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Open the series details screen.
            Serie serie = series.get(this.position);
            // get throws for an out-of-range position rather than returning null, so this only
            // skips a stored null element.
            if (serie != null) {
                // The context must be a SerieActivity, or this cast throws.
                SerieActivity activity = (SerieActivity) context;
                Intent intent = new Intent(activity, SerieDetailsActivity.class);
                intent.putExtra("TYPE", activity.type);
                intent.putExtra("CATEGORY", activity.category);
                intent.putExtra("SERIE", serie);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Custom long click listener.
     */
    public final class SerieLongClickListener implements View.OnLongClickListener {

        // The serie position id.
        public final int position;

        /**
         * Creates an instance of this custom long click listener.
         *
         * @param position the serie position id.
         */
        public SerieLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View view) {
            // Get the selected serie.
            Serie serie = series.get(this.position);
            // Check if already favorite.
            if (Global.db.isFavorite(serie)) {
                // Remove from favorites.
                String where = "id=" + serie.id;
                Global.db.database.delete("fav_series", where, null);
            } else {
                // Add to favorites.
                ContentValues values = new ContentValues();
                values.put("id", serie.id);
                values.put("title", serie.title);
                values.put("image", serie.image);
                values.put("rating", serie.rating);
                values.put("year", serie.year);
                Global.db.database.insert("fav_series", null, values);
            }
            // Notify the serie adapter that this item has changed.
            notifyItemChanged(this.position);
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        }
    }
}
