/*
 * The public constructor creates items and hands that same list to ArrayAdapter, so refilling
 * items changes what the season list shows once notifyDataSetChanged is called.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrerix.mytv.R;
import com.syrerix.mytv.model.Season;

import java.util.ArrayList;

/**
 * EpisodePlayer's season list over items, "ALL" first; a row shows the title.
 */
public final class SeasonAdapter extends ArrayAdapter<Season> {
    public final ArrayList<Season> items;

    public SeasonAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    private SeasonAdapter(Context context, ArrayList<Season> items) {
        // Each row is item_text, whose TextView has the id title.
        super(context, R.layout.item_text, R.id.title, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // ArrayAdapter fills the row from Season.toString, so the text is replaced here with the
        // title.
        row.setText(items.get(position).title);
        return row;
    }
}
