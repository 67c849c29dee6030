/*
 * The public constructor creates items and passes that same list to ArrayAdapter, so whatever is
 * put in items is what the list shows once notifyDataSetChanged is called.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrerix.mytv.R;
import com.syrerix.mytv.model.Episode;

import java.util.ArrayList;

/**
 * EpisodePlayer's episode list over items, which the season filter refills; a row shows the title.
 */
public final class EpisodeAdapter extends ArrayAdapter<Episode> {
    public final ArrayList<Episode> items;

    public EpisodeAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    private EpisodeAdapter(Context context, ArrayList<Episode> items) {
        // Each row is item_text, whose TextView has the id title.
        super(context, R.layout.item_text, R.id.title, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // ArrayAdapter fills the row from Episode.toString, so the text is replaced here with the
        // title.
        row.setText(items.get(position).title);
        return row;
    }
}
