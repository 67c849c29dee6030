/*
 * Plays the episodes of a serie chosen from a side menu with a season list and an episode list,
 * and lets touch gestures and remote-control keys drive playback, volume and brightness. onCreate
 * needs a TYPE extra of 3 and a Serie extra. It either copies the serie's episodes at once or
 * fetches them with EpisodeLoader, and buildSeasons then fills the season list. Playback always
 * goes through playEpisode, which swaps in the player fragment and records currentIndex; the
 * fling, key and season handlers read that index to move between neighbouring episodes. The info
 * bar and the volume/brightness overlay each hide themselves through their own CountDownTimer,
 * which is restarted on every interaction.
 */
package com.syrerix.mytv;

import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Episode;
import com.syrerix.mytv.model.Season;
import com.syrerix.mytv.model.Serie;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.EpisodeAdapter;
import unnamed.HttpUtil;
import unnamed.MediaControl;
import unnamed.PlayerListener;
import unnamed.SeasonAdapter;

public class EpisodePlayer extends AppCompatActivity {
    /**
     * Holds "ALL" at index 0 and then one entry per season found by buildSeasons. seasonAdapter
     * gets a copy, so row positions in seasonList are indexes into this list.
     */
    public final ArrayList<Season> seasons = new ArrayList<>();
    /**
     * Turns touches on the video container into a menu toggle, vertical volume and brightness
     * drags, and horizontal flings that switch episodes.
     */
    public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // The touch listener returns whatever the detector returns. Claiming the down event is
            // what lets the later scroll and fling events of the same gesture arrive at all.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap toggles between the menu and the info bar.
            if(EpisodePlayer.this.leftMenu.getVisibility() == View.VISIBLE) {
                EpisodePlayer.this.leftMenu.setVisibility(View.GONE);
                EpisodePlayer.this.showInfoBar(true);
            } else {
                EpisodePlayer.this.hideInfoBar();
                EpisodePlayer.this.leftMenu.setVisibility(View.VISIBLE);
                // Focus moves into the menu so that D-pad keys reach its lists.
                EpisodePlayer.this.leftMenu.requestFocus();
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag counts as vertical only when its vertical step is larger than its horizontal
            // one. Horizontal drags never change volume or brightness.
            boolean vertical = Math.abs(distanceX) < Math.abs(distanceY);

            if(vertical) {
                // The zone is taken from where the drag began, so a drag keeps its meaning even if
                // the finger crosses into another zone.
                float x = e1.getX();

                DisplayMetrics dm = EpisodePlayer.this.getBaseContext().getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                //volume: right quarter of the screen
                if(x > width * (3.0 / 4)) {
                    // Pixels per volume step, so that half the screen height spans the whole
                    // range. For example, a height of 1080 and maxVolume 15 give 36 px per step.
                    int section = height / 2 / EpisodePlayer.this.maxVolume;
                    float offset = e2.getY() - e1.getY();


                    // before is the step count before this scroll event and after the count after
                    // it, so after - before is the number of steps crossed by this event alone.
                    // That keeps the change incremental instead of re-applying the whole drag on
                    // every event.
                    int before = (int)(((offset - (distanceY - distanceX)) / section));
                    // Both values are truncated toward zero. Example with section 36 and a finger
                    // moving up: offset -100, distanceY 10, distanceX 0 gives before -3 and after
                    // -2. That makes crossed +1, one step louder, so upward drags raise the volume
                    // and downward drags lower it.
                    int after = (int)(offset / section);

                    if(before != after) {
                        int crossed = after - before;
                        if(crossed != 0) {
                            // The sum is clamped to 0..maxVolume, so a long drag past either end
                            // stops there.
                            EpisodePlayer.this.currentVolume += crossed;

                            if(EpisodePlayer.this.currentVolume > EpisodePlayer.this.maxVolume) {
                                EpisodePlayer.this.currentVolume = EpisodePlayer.this.maxVolume;
                            } else if(EpisodePlayer.this.currentVolume < 0) {
                                EpisodePlayer.this.currentVolume = 0;
                            }
                            EpisodePlayer.this.operationBackground.setImageResource(R.drawable.video_volumn_bg);
                            EpisodePlayer.this.operationOverlay.setVisibility(View.VISIBLE);
                            // Flags 0 set the stream volume without the system volume panel; the
                            // overlay shows the level instead.
                            EpisodePlayer.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, EpisodePlayer.this.currentVolume, 0);

                            ViewGroup.LayoutParams lp = EpisodePlayer.this.operationPercent.getLayoutParams();
                            // The bar is scaled from the layout width of operation_full,
                            // multiplying before dividing. For example, a width of 200 with volume
                            // 7 of 15 gives 1400 / 15 = 93 px.
                            lp.width = EpisodePlayer.this.findViewById(R.id.operation_full).getLayoutParams().width * EpisodePlayer.this.currentVolume / EpisodePlayer.this.maxVolume;
                            EpisodePlayer.this.operationPercent.setLayoutParams(lp);
                            // Cancel followed by start restarts the 1.5 s countdown. The overlay
                            // therefore stays up during a drag and vanishes 1.5 s after the last
                            // step.
                            EpisodePlayer.this.overlayHideTimer.cancel();
                            EpisodePlayer.this.overlayHideTimer.start();
                        }
                    }

                    return true;
                }

                //brightness: left quarter of the screen
                if(x < width * 0.25) {
                    float offset = e2.getY() - e1.getY();
                    // Here the height is split into 200 steps of 0.01 brightness each, so half the
                    // screen covers the whole range. With a height of 1000, offset -50 and
                    // distanceY 5 give before -11 and after -10, so crossed is +1 and the screen
                    // gets brighter by 0.01.
                    int before = (int)((offset - (distanceY - distanceX)) * 200 / height);
                    int after = (int)(offset * 200 / height);

                    if(before != after) {
                        int crossed = after - before;
                        if(crossed != 0) {
                            EpisodePlayer.this.brightness += crossed * 0.01f;
                            // The clamp keeps screenBrightness within 0.01..1.0, so it stays an
                            // explicit positive level and a drag cannot take it to zero.
                            if(EpisodePlayer.this.brightness > 1.0f) {
                                EpisodePlayer.this.brightness = 1.0f;
                            } else if(EpisodePlayer.this.brightness < 0.01f) {
                                EpisodePlayer.this.brightness = 0.01f;
                            }



                            EpisodePlayer.this.operationBackground.setImageResource(R.drawable.video_brightness_bg);
                            EpisodePlayer.this.operationOverlay.setVisibility(View.VISIBLE);
                            // Brightness changes only this window's attributes, not the system
                            // setting.
                            WindowManager.LayoutParams params = EpisodePlayer.this.getWindow().getAttributes();
                            params.screenBrightness = EpisodePlayer.this.brightness;
                            EpisodePlayer.this.getWindow().setAttributes(params);

                            ViewGroup.LayoutParams lp = EpisodePlayer.this.operationPercent.getLayoutParams();
                            // The bar width is the full width times the 0..1 brightness.
                            lp.width = (int)(EpisodePlayer.this.findViewById(R.id.operation_full).getLayoutParams().width * EpisodePlayer.this.brightness);
                            EpisodePlayer.this.operationPercent.setLayoutParams(lp);
                            EpisodePlayer.this.overlayHideTimer.cancel();
                            EpisodePlayer.this.overlayHideTimer.start();
                        }

                    }

                    return true;
                }

            }


            // Horizontal drags, and vertical drags that start in the middle half of the screen,
            // end up here and go unhandled.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            DisplayMetrics dm = EpisodePlayer.this.getBaseContext().getResources().getDisplayMetrics();

            float offset_y = e2.getY() - e1.getY();
            float offset_x = e2.getX() - e1.getX();

            // Switching needs three things: an episode must have been played, the fling must be
            // mostly horizontal, and velocityX in px/s must exceed the horizontal distance in px.
            // For example, a 400 px swipe needs a speed above 400 px/s.
            if(EpisodePlayer.this.currentIndex != -1 &&
                    Math.abs(offset_x) > Math.abs(offset_y) &&
                    Math.abs(velocityX) > Math.abs(offset_x)) {
                int width = dm.widthPixels;
                // A rightward fling goes to the next row and a leftward one to the previous row.
                // Either needs more than a quarter of the width, for example 480 px on a 1920 px
                // wide screen.
                if(offset_x > width / 4.0f) {
                    int s = EpisodePlayer.this.episodeList.getCount();
                    int i = EpisodePlayer.this.currentIndex + 1;
                    if(i < s) {
                        // The list highlight is moved to the new row so that it keeps in step with
                        // the episode that playEpisode is about to start.
                        EpisodePlayer.this.episodeList.setSelection(i);
                        EpisodePlayer.this.episodeList.setItemChecked(i, true);
                        EpisodePlayer.this.playEpisode(i);
                        EpisodePlayer.this.showInfoBar(true);
                        return true;
                    }
                } else if(offset_x < -width / 4.0f) {
                    int i = EpisodePlayer.this.currentIndex - 1;
                    if(i >= 0) {
                        EpisodePlayer.this.episodeList.setSelection(i);
                        EpisodePlayer.this.episodeList.setItemChecked(i, true);
                        EpisodePlayer.this.playEpisode(i);
                        EpisodePlayer.this.showInfoBar(true);
                        return true;
                    }
                }
            }

            // Reached when no switch happens, which includes a fling past the first or last row.
            return false;
        }
    }

    public int maxVolume;
    /**
     * Stays -1 until onCreate reads the current music-stream volume.
     */
    public int currentVolume = -1;
    /**
     * Stays -1 until onCreate sets it to 0.5. It reaches the window only on the first brightness
     * drag, so that drag starts from 0.5 and not from the real screen level.
     */
    public float brightness = -1f;
    public AudioManager audioManager;
    public GestureDetector gestureDetector;
    /**
     * Runs for 1.5 s and only its finish matters: it hides the volume/brightness overlay.
     */
    public CountDownTimer overlayHideTimer;

    public ListView episodeList;
    public SeasonAdapter seasonAdapter;
    public EpisodeAdapter episodeAdapter;
    public LinearLayout leftMenu;
    public TextView episodeName;
    public LinearLayout infoBar;
    /**
     * Runs for 3 s and ticks every 500 ms, refreshing the time texts and the progress bar; when it
     * finishes it hides the info bar. The times are therefore refreshed only while this countdown
     * runs.
     */
    public CountDownTimer infoHideTimer;
    public TextView currentText;
    public TextView durationText;
    public SeekBar progressBar;
    public TextView titleText;

    /**
     * -1 means nothing has been played yet. Otherwise it is a position in episodeAdapter.items; a
     * season change moves it to the playing episode's new position, or to -1 when that season
     * hides it.
     */
    public int currentIndex = -1;
    public ListView seasonList;
    public Serie serie;
    public FrameLayout videoContainer;
    public ImageView episodeLogo;
    public View operationOverlay;
    public ImageView operationPercent;
    public ImageView operationBackground;
    public ImageView playButton;
    /**
     * Null until the first playEpisode call, and replaced on every call after that; the handlers
     * that check for null do nothing before playback starts.
     */
    public MediaControl videoPlayer;
    /**
     * Passed to MediaControl.setMediaSource. onCreate finishes the activity unless it is 3.
     */
    public int type = -1;

    // Loads the episode list of the serie when it was not passed in with the intent
    public final class EpisodeLoader extends AsyncTask <String, Void, Boolean> {
        @Override
        public final void onPreExecute() { }

        @Override
        public final Boolean doInBackground(String[] params) {
            // onCreate already finishes the activity when there is no serie, so this check only
            // guards the task when it is run on its own.
            if(EpisodePlayer.this.serie == null) {
                return Boolean.FALSE;
            }

            // The episode list is fetched over HTTP for the serie's id, and a null response counts
            // as failure.
            String url = Global.getSerieDetails(EpisodePlayer.this.serie.id);
            String response = HttpUtil.fetch(url);

            if (response == null) {
                return Boolean.FALSE;
            }


            try {
                // The code reads the first object of a JSON array and takes its "list" array of
                // episodes. An empty array, or a missing "list", still returns TRUE with no
                // episodes. A missing or mistyped field throws and returns FALSE, but any episodes
                // added before that point stay in serie.episodes.
                JSONArray array = new JSONArray(response);

                if(array.length() > 0) {
                    JSONObject e = array.getJSONObject(0);
                    if(e.has("list")) {
                        JSONArray list = e.getJSONArray("list");
                        for(int j = 0; j < list.length(); j++) {
                            JSONObject ie = list.getJSONObject(j);

                            Episode episode = new Episode();
                            episode.id = ie.getInt("id");
                            episode.title = ie.getString("name");
                            episode.oTitle = ie.getString("oname");
                            episode.episode = ie.getInt("episode");
                            episode.season = ie.getInt("season");

                            // This runs on the background thread and writes only to
                            // serie.episodes. The adapter is touched later, in onPostExecute on
                            // the main thread.
                            EpisodePlayer.this.serie.episodes.add(episode);
                        }
                    }
                }
            } catch (Exception e) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            // On FALSE nothing is updated, so the episode list stays empty and no seasons are
            // built.
            if(result) {
                if(EpisodePlayer.this.serie != null) {
                    // Seasons are built first, and then the adapter already attached in onCreate
                    // gets the episodes, so notifyDataSetChanged refreshes the visible list.
                    EpisodePlayer.this.buildSeasons();
                    EpisodePlayer.this.episodeAdapter.items.addAll(EpisodePlayer.this.serie.episodes);
                    EpisodePlayer.this.episodeAdapter.notifyDataSetChanged();
                    EpisodePlayer.this.episodeList.requestFocus();
                }
            }
        }
    }

    public void playEpisode(int i) {
        // i is a position in the list the adapter currently shows, which may be filtered to one
        // season, not in serie.episodes. A position outside that list throws from ArrayList.get.
        Episode episode = this.episodeAdapter.items.get(i);
        if(episode == null) {
            return;
        }


        // A player comes from Global on every call and gets a listener bound to this activity
        // before it is shown.
        videoPlayer = Global.getPlayer();
        videoPlayer.setControlListener(new PlayerListener(this));

        // replace puts this player in the container in place of whatever fragment was there. The
        // cast throws unless the MediaControl is also a Fragment.
        this.getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.videoContainer, (Fragment) videoPlayer)
                .commit();

        // setMediaSource is called right after commit(), which is asynchronous, so the fragment may
        // not be attached yet when setMediaSource and onResume run.
        videoPlayer.setMediaSource(type, episode.url);
        videoPlayer.onResume();

        this.episodeName.setText(episode.title);
        // currentIndex changes only after a switch goes through; a null row leaves the player and
        // the index as they were.
        this.currentIndex = i;
    }




    /**
     * Any pending hide is cancelled first. With delay true the 3 s auto-hide restarts only while
     * the player is playing, so a paused player or delay false keeps the bar up until hideInfoBar.
     * Before the first playback the bar is never shown.
     */
    public void showInfoBar(boolean delay) {
        this.infoHideTimer.cancel();
        if(videoPlayer != null) {
            this.infoBar.setVisibility(View.VISIBLE);

            if(delay && videoPlayer != null && videoPlayer.isPlaying())
                infoHideTimer.start();
        }
    }

    public void hideInfoBar() {
        infoHideTimer.cancel();
        infoBar.setVisibility(View.GONE);
    }


    /**
     * Every call adds to seasons, starting with the "ALL" entry numbered 0.
     */
    public void buildSeasons() {
        Season s = new Season();
        s.number = 0;
        s.title = "ALL";
        seasons.add(s);

        int last = 0;
        int n = 0;
        for (int i = 0; i < this.serie.episodes.size(); i++) {
            n = this.serie.episodes.get(i).season;
            // Only season numbers larger than every number seen so far get an entry. Seasons
            // 1,1,2,1,3 give ALL, S 1, S 2, S 3, while seasons 2,1 give only ALL and S 2. Season
            // numbers of 0 or below never get an entry.
            if(n > last) {
                s = new Season();
                s.number = n;
                s.title =  "S " + n;
                this.seasons.add(s);

                last = n;
            }
        }

        // A new adapter copies seasons, which keeps its row positions equal to the indexes the
        // season click handler uses.
        this.seasonAdapter = new SeasonAdapter(this);
        this.seasonAdapter.items.addAll(this.seasons);
        this.seasonList.setAdapter(this.seasonAdapter);
        // Row 0, "ALL", is checked to match the unfiltered episode list shown at the start.
        this.seasonList.setSelection(0);
        this.seasonList.setItemChecked(0, true);
    }


    @Override
    public void onBackPressed() {
        // Before any playback, back simply leaves the activity.
        if(this.videoPlayer == null) {
            super.onBackPressed();
            return;
        }

        // During playback, back first closes the menu and shows the info bar, then hides the info
        // bar, and leaves only once both are hidden.
        if(this.leftMenu.getVisibility() == View.VISIBLE) {
            leftMenu.setVisibility(View.GONE);
            showInfoBar(true);
        } else if(this.infoBar.getVisibility() == View.VISIBLE) {
            hideInfoBar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.type = getIntent().getIntExtra("TYPE", -1);
        if(type != 3) {
            finish();
            return;
        }

        // From API 33 the typed getSerializableExtra overload is used, and older versions use the
        // untyped one with a cast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.serie = getIntent().getSerializableExtra("SERIE", Serie.class);
        } else {
            this.serie = (Serie)getIntent().getSerializableExtra("SERIE");
        }

        if(this.serie == null) {
            finish();
            return;
        }

        // The layout is inflated only after both extras have been checked, and it must come before
        // any findViewById.
        this.setContentView(R.layout.episode_player);



        this.videoContainer = this.findViewById(R.id.videoContainer);
        this.leftMenu = this.findViewById(R.id.left_menu);
        this.episodeList = this.findViewById(R.id.list_episode);
        this.seasonList = this.findViewById(R.id.list_season);
        this.infoBar = this.findViewById(R.id.info_bar);


        this.currentText = this.findViewById(R.id.tvVideoCurrent);
        this.currentText.setText("");
        this.durationText = this.findViewById(R.id.tvVideoDuration);
        this.durationText.setText("");
        this.progressBar = this.findViewById(R.id.sbPlayerProgress);
        this.progressBar.setProgress(0);


        this.titleText = this.findViewById(R.id.title);

        this.episodeName = this.findViewById(R.id.episode_name);
        this.episodeLogo = this.findViewById(R.id.episode_logo);
        // Glide loads the serie image into the logo asynchronously.
        Glide.with(this).load(this.serie.image).into(this.episodeLogo);

        this.infoHideTimer = new CountDownTimer(3000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Player times are in milliseconds and are reduced to whole seconds here.
                long current = EpisodePlayer.this.videoPlayer.getTime() / 1000;
                long length = EpisodePlayer.this.videoPlayer.getLength() / 1000;

                // Lengths of an hour or more show as H:MM:SS and shorter ones as MM:SS. For
                // example, 3725 s shows as "1:02:05" and 125 s as "02:05".
                if(length >= 3600) {
                    EpisodePlayer.this.durationText.setText(String.format("%d:%02d:%02d",
                            length / 3600,
                            (length / 60) % 60,
                            length % 60));
                } else {
                    EpisodePlayer.this.durationText.setText(String.format("%02d:%02d",
                            (length / 60) % 60,
                            length % 60));
                }

                if(current >= 3600) {
                    EpisodePlayer.this.currentText.setText(String.format("%d:%02d:%02d",
                            current / 3600,
                            (current / 60) % 60,
                            current % 60));
                } else {
                    EpisodePlayer.this.currentText.setText(String.format("%02d:%02d",
                            (current / 60) % 60,
                            current % 60));
                }

                // Progress is a percentage, so 600 s of 2400 s gives 25. A zero length leaves the
                // bar as it was and avoids dividing by zero.
                if(length > 0) {
                    EpisodePlayer.this.progressBar.setProgress((int)(current * 100L / length));
                }
            }

            @Override
            public void onFinish() {
                // onFinish hides the bar directly, since the timer has already run out and needs
                // no cancel.
                EpisodePlayer.this.infoBar.setVisibility(View.GONE);
            }
        };



        this.titleText.setText(this.serie.title);

        this.episodeAdapter = new EpisodeAdapter(this);

        // With no episodes passed in, the loader fetches them and builds the seasons in
        // onPostExecute; otherwise both are filled right away.
        if(this.serie.episodes.isEmpty()) {
            new EpisodeLoader().execute();
        } else {
            this.episodeAdapter.items.addAll(this.serie.episodes);
            buildSeasons();
        }

        this.episodeList.setAdapter(this.episodeAdapter);
        this.episodeList.requestFocus();


        this.episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the row that is already playing does not restart it; it only closes the
                // menu.
                if(EpisodePlayer.this.currentIndex != i) {
                    EpisodePlayer.this.playEpisode(i);
                }

                EpisodePlayer.this.leftMenu.setVisibility(View.GONE);
                EpisodePlayer.this.showInfoBar(true);
            }
        });

        this.seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // i indexes seasons, which matches the seasonAdapter rows.
                Season s = EpisodePlayer.this.seasons.get(i);
                if(s == null) {
                    return;
                }
                // The playing episode is looked up again in the filtered list below.
                Episode playing = EpisodePlayer.this.currentIndex >= 0
                        ? EpisodePlayer.this.episodeAdapter.items.get(EpisodePlayer.this.currentIndex) : null;

                if(s.number == 0) {
                    EpisodePlayer.this.episodeAdapter.items.clear();
                    EpisodePlayer.this.episodeAdapter.items.addAll(EpisodePlayer.this.serie.episodes);
                    EpisodePlayer.this.episodeAdapter.notifyDataSetChanged();
                } else {
                    EpisodePlayer.this.episodeAdapter.items.clear();
                    for (Episode episode : EpisodePlayer.this.serie.episodes) {
                        if (episode.season == s.number) {
                            EpisodePlayer.this.episodeAdapter.items.add(episode);
                        }
                    }
                    EpisodePlayer.this.episodeAdapter.notifyDataSetChanged();
                }
                // indexOf(null) gives -1 when nothing has played. Otherwise the same Episode
                // instance is found in the new list, or -1 if the chosen season leaves it out. For
                // example, if season 2's first episode sits at row 10 under ALL, choosing S 2
                // moves currentIndex to 0. At -1 the fling and D-pad up/down switching stay idle.
                EpisodePlayer.this.currentIndex = EpisodePlayer.this.episodeAdapter.items.indexOf(playing);

                EpisodePlayer.this.episodeList.smoothScrollToPositionFromTop(0, 0, 100);
                // The list jumps back to its top row.
                EpisodePlayer.this.episodeList.setSelection(0);
                // Checking -1 clears the checked row of the previous list.
                EpisodePlayer.this.episodeList.setItemChecked(-1, true);
                EpisodePlayer.this.episodeList.requestFocus();
            }
        });


        /* ---- key event listeners ---- */


        this.seasonList.setOnKeyListener(new HorizontalKeyListener());

        this.episodeList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left moves focus to the season list, then falls through to return false
                        // so the key still gets its default handling.
                        EpisodePlayer.this.seasonList.requestFocus();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // jump one page down the episode list
                        int s = EpisodePlayer.this.episodeList.getCount();
                        int f = EpisodePlayer.this.episodeList.getFirstVisiblePosition();

                        // This is the row just past the visible page. With rows 0-7 visible out of
                        // 20, it selects row 8; with rows 15-19 visible, 20 is not below 20, so
                        // row 19 is selected.
                        int i = f + EpisodePlayer.this.episodeList.getChildCount();

                        if(i < s) {
                            EpisodePlayer.this.episodeList.setSelection(i);
                        } else {
                            EpisodePlayer.this.episodeList.setSelection(s - 1);
                        }

                        // Consuming right keeps focus from leaving the episode list.
                        return true;
                }
                return false;
            }
        });


        /* ---- touch event listeners ---- */



        this.leftMenu.setVisibility(View.VISIBLE);

        // The screen opens with the menu up and the info bar hidden, since nothing is playing yet.
        this.infoBar.setVisibility(View.GONE);

        // A click toggles between the menu and the info bar, just as a confirmed tap does.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (EpisodePlayer.this.leftMenu.getVisibility() == View.VISIBLE) {
                    EpisodePlayer.this.leftMenu.setVisibility(View.GONE);
                    EpisodePlayer.this.showInfoBar(true);
                } else {
                    EpisodePlayer.this.hideInfoBar();
                    EpisodePlayer.this.leftMenu.setVisibility(View.VISIBLE);
                    EpisodePlayer.this.leftMenu.requestFocus();
                }
            }
        });

        this.operationOverlay = this.findViewById(R.id.operation_volume_brightness);
        this.operationPercent = this.findViewById(R.id.operation_percent);
        this.operationBackground = this.findViewById(R.id.operation_bg);

        this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // The music-stream range and level are read once here. Later drags change currentVolume
        // relative to this value.
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        this.brightness = 0.5f;

        this.gestureDetector = new GestureDetector(this, new GestureHandler());
        this.overlayHideTimer = new CountDownTimer(1500, 500) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                EpisodePlayer.this.operationOverlay.setVisibility(View.GONE);
            }
        };

        // Every touch on the container goes to the gesture detector, whose answer decides whether
        // the container consumes it.
        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return EpisodePlayer.this.gestureDetector.onTouchEvent(event);
            }
        });

        this.findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EpisodePlayer.this.videoPlayer != null) {
                    // Seeks 15 000 ms back, and the button below seeks the same amount forward.
                    EpisodePlayer.this.videoPlayer.seekTo(EpisodePlayer.this.videoPlayer.getTime() - 15000L);
                    EpisodePlayer.this.showInfoBar(true);
                }
            }
        });


        this.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EpisodePlayer.this.videoPlayer != null) {
                    EpisodePlayer.this.videoPlayer.seekTo(EpisodePlayer.this.videoPlayer.getTime() + 15000L);
                    EpisodePlayer.this.showInfoBar(true);
                }
            }
        });

        this.playButton = this.findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EpisodePlayer.this.videoPlayer != null) {
                    if (EpisodePlayer.this.videoPlayer.isPlaying()) {
                        EpisodePlayer.this.videoPlayer.pause();
                        // After a pause the info bar stays up with no countdown; after play it
                        // hides after 3 s.
                        EpisodePlayer.this.showInfoBar(false);
                    } else {
                        EpisodePlayer.this.videoPlayer.play();
                        EpisodePlayer.this.showInfoBar(true);
                    }
                }
            }
        });




        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = seekBar.getProgress();
                // Progress runs 0..100, so the target is length * pos / 100 ms. For example, a
                // length of 2 400 000 ms at 25 gives 600 000 ms.
                long time = (int) (EpisodePlayer.this.videoPlayer.getLength() * pos / 100);
                seekBar.setProgress(pos);
                EpisodePlayer.this.videoPlayer.seekTo(time);
            }
        });

        // Initial focus goes to the menu so the D-pad can move through the lists.
        this.leftMenu.requestFocus();
    }





    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = event.getKeyCode();

        switch(code) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                // ENTER and MENU toggle the menu. On opening, both lists return to their checked
                // rows; getCheckedItemPosition gives -1 when none is checked, as after a season
                // change.
                if(this.leftMenu.getVisibility() == View.VISIBLE) {
                    leftMenu.setVisibility(View.GONE);
                    this.showInfoBar(true);
                } else {
                    this.hideInfoBar();

                    this.leftMenu.setVisibility(View.VISIBLE);

                    this.seasonList.setSelection(this.seasonList.getCheckedItemPosition());
                    this.episodeList.setSelection(this.episodeList.getCheckedItemPosition());
                    this.episodeList.requestFocus();
                }

                return true;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                if(this.videoPlayer != null && this.videoPlayer.isPlaying()) {
                    this.videoPlayer.stop();
                }

                return true;

            // INFO shows the info bar but breaks instead of returning, so the key also reaches the
            // default handling.
            case KeyEvent.KEYCODE_INFO:
                leftMenu.setVisibility(View.GONE);
                this.showInfoBar(true);

                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if(this.videoPlayer != null && !this.videoPlayer.isPlaying()) {
                    this.videoPlayer.play();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if(this.videoPlayer != null && this.videoPlayer.isPlaying()) {
                    this.videoPlayer.pause();
                }

                return true;

            // With the menu hidden, Up plays the next row and Down the previous one. At the last
            // row Up only shows the info bar. The key is consumed even while the menu is visible.
            case KeyEvent.KEYCODE_DPAD_UP:
                if(leftMenu.getVisibility() != View.VISIBLE) {
                    if(this.currentIndex != -1) {
                        int s = this.episodeList.getCount();
                        int i = this.currentIndex + 1;

                        if(i < s) {
                            this.episodeList.setSelection(i);
                            this.episodeList.setItemChecked(i, true);
                            this.playEpisode(i);
                        }
                        this.showInfoBar(true);
                    }
                }
                return true;



            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(leftMenu.getVisibility() != View.VISIBLE) {
                    // Requiring more than 0 rules out both "nothing played" (-1) and the first
                    // row.
                    if(this.currentIndex > 0) {
                        int i = this.currentIndex - 1;
                        this.episodeList.setSelection(i);
                        this.episodeList.setItemChecked(i, true);
                        this.playEpisode(i);
                        this.showInfoBar(true);
                    }
                }
                return true;

            // With the menu hidden, Left and Right seek 15 s back and forward.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(leftMenu.getVisibility() != View.VISIBLE) {
                    if(this.videoPlayer != null) {
                        videoPlayer.seekTo(this.videoPlayer.getTime() - 15000L);
                        this.showInfoBar(true);
                    }
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(leftMenu.getVisibility() != View.VISIBLE) {
                    if(this.videoPlayer != null) {
                        videoPlayer.seekTo(this.videoPlayer.getTime() + 15000L);
                        this.showInfoBar(true);
                    }

                }
                return true;

            // Center toggles play and pause the same way the play button does.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if(this.videoPlayer == null) {
                    return true;
                }

                if(this.videoPlayer.isPlaying()) {

                    this.videoPlayer.pause();
                    this.showInfoBar(false);
                } else {
                    this.videoPlayer.play();
                    this.showInfoBar(true);
                }
                return true;
        }


        // Every other key, including INFO, goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

}
