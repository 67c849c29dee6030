package com.syrerix.mytv;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Switches the search box between visible and hidden, changing the button icon to match.
 */
public final class SearchToggleListener implements View.OnClickListener {
    public final EditText searchText;
    public final ImageView searchButton;

    @Override
    public final void onClick(View v) {
        if (searchText.getVisibility() == View.GONE) {
            searchButton.setImageResource(R.drawable.ic_delete);
            searchText.setVisibility(View.VISIBLE);
            searchText.requestFocus();
        } else {
            searchButton.setImageResource(R.drawable.ic_search);
            searchText.setVisibility(View.GONE);
            // Clearing on hide fires the text watcher, so the grid goes back to its unfiltered
            // state.
            searchText.setText("");
        }
    }

    public SearchToggleListener(EditText editText, ImageView imageView) {
        searchText = editText;
        searchButton = imageView;
    }
}
