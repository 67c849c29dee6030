package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a grid item's focus as the home screen's bouquets do: focused, it is selected, 7% larger
 * and opaque; unfocused, it goes back to scale 1.0 and alpha 0.9. Serves movies and series alike.
 */
public final class MovieFocusListener implements View.OnFocusChangeListener {
    public final RecyclerView.ViewHolder holder;

    public MovieFocusListener(RecyclerView.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        float scale = hasFocus ? 1.07f : 1.00f;
        view.setSelected(hasFocus);
        view.setHovered(hasFocus);
        // Scale animates while alpha changes at once; hovered follows selected so drawables keyed
        // on either react.
        view.animate().scaleY(scale).scaleX(scale).start();
        view.setAlpha(hasFocus ? 1.0f : 0.9f);
    }
}
