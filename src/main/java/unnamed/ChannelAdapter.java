/*
 * The caller fills the public channels list and must call notifyDataSetChanged after changing it.
 * getView reuses recycled rows and sets every field on each bind, so no text or heart from a
 * former channel stays behind. The row numbers come from list positions, not from channel ids.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrerix.mytv.Global;
import com.syrerix.mytv.R;
import com.syrerix.mytv.model.Channel;

import java.util.ArrayList;

/**
 * LivePlayer's channel list: a row shows the channel's number, its name, its current programme when
 * known, and the heart when it is a favorite.
 */
public final class ChannelAdapter extends BaseAdapter {
    public final ArrayList<Channel> channels = new ArrayList<>();
    public final Context context;

    public ChannelAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The channel's own id, so item ids follow channels rather than positions.
        return channels.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView offers one, inflating item_channel only
        // otherwise.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        // The number shown is position plus one, so the first row reads 1; the programme line is
        // set to empty when current is null so a reused row loses its old text.
        Channel channel = channels.get(position);
        ((TextView) row.findViewById(R.id.row_index)).setText(String.valueOf(position + 1));
        ((TextView) row.findViewById(R.id.row_name)).setText(channel.title);
        ((TextView) row.findViewById(R.id.row_epg)).setText(channel.current != null ? channel.current : "");
        // Queries the database on every bind, so a favorite added or removed shows on the next
        // redraw.
        row.findViewById(R.id.grid_fav).setVisibility(Global.db.isFavorite(channel) ? View.VISIBLE : View.GONE);
        return row;
    }
}
