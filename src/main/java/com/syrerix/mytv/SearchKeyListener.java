package com.syrerix.mytv;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hardware-key handler for the search field. On BACK release it closes and clears the search
 * instead of leaving the screen. It serves the movie and the series grids alike.
 */
public final class SearchKeyListener implements View.OnKeyListener {

    public final AppCompatActivity activity;
    public final ImageView searchButton;
    public final EditText searchText;

    public SearchKeyListener(EditText searchText, ImageView searchButton, AppCompatActivity activity) {
        this.activity = activity;
        this.searchButton = searchButton;
        this.searchText = searchText;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP keeps a single press from firing twice.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                searchButton.setImageResource(R.drawable.ic_search);
                searchText.setVisibility(View.GONE);
                // Clearing the text fires the activity's TextWatcher, which restores the
                // unfiltered list.
                searchText.setText("");

                new CountDownTimer(300, 300) {
                    public void onTick(long millisUntilFinished) { }

                    public void onFinish() {
                        activity.findViewById(R.id.recycler_view).requestFocus();
                    }

                }.start();

                // Returning true consumes BACK, so the activity is not finished.
                return true;
            }
        }

        return false;
    }

}
