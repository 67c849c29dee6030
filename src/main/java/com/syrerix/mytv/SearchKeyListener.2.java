package com.syrerix.mytv;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Closes the search box on Back. It hides the field, clears the text and moves focus back to the
 * grid.
 */
public final class SearchKeyListener implements View.OnKeyListener {
    public final ImageView searchButton;
    public final EditText searchText;
    public final SerieActivity activity;

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key release counts, so one Back press runs this once. Returning true keeps Back
        // from also leaving the activity.
        if ((event.getAction() == KeyEvent.ACTION_UP) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            searchButton.setImageResource(R.drawable.ic_search);
            searchText.setVisibility(View.GONE);
            // Clearing the text fires the activity's TextWatcher, which resets the grid filter.
            searchText.setText("");

            // Delay and set focus
            CountDownTimer timer = new CountDownTimer(300, 300) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    activity.recyclerView.requestFocus();
                }
            };
            timer.start();
            return true;
        }
        return false;
    }

    public SearchKeyListener(EditText editText, ImageView imageView, SerieActivity serieActivity) {
        activity = serieActivity;
        searchButton = imageView;
        searchText = editText;
    }
}
