/*
 * Toggles the search field from its button: a hidden field is shown with the delete icon and
 * focused, and a visible one is hidden, reset to the search icon and emptied. Clearing the text
 * fires the grid's text watcher, so the movies are filtered again with no search term.
 */
package com.syrerix.mytv;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public final class SearchToggleListener implements View.OnClickListener {

    public final ImageView searchButton;
    public final EditText searchText;

    public SearchToggleListener(EditText searchText, ImageView searchButton) {
        this.searchText = searchText;
        this.searchButton = searchButton;
    }

    @Override
    public void onClick(View v) {
        if (searchText.getVisibility() == View.GONE) {
            searchButton.setImageResource(R.drawable.ic_delete);
            searchText.setVisibility(View.VISIBLE);
            searchText.requestFocus();
        } else {
            searchButton.setImageResource(R.drawable.ic_search);
            searchText.setVisibility(View.GONE);
            searchText.setText("");
        }
    }

}
