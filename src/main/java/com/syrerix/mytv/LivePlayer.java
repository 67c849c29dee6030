/*
 * Runs the live TV screen. A left-hand channel menu sits over a video area, and the picked channel
 * plays in a fragment obtained from Global.getPlayer(). Remote keys, list key events, taps and
 * horizontal swipes all change channel through playChannel. Vertical drags at the screen edges set
 * the music volume and the window brightness. playChannel swaps the fragment, fills the info bar
 * and starts a ChannelEpgTask, whose result fills the guide views; the channel list comes from the
 * Intent's category, from CategoryLoadTask, or from favorites in Global.db. All handlers share
 * currentIndex, videoPlayer and the timers, which onCreate must create before any event arrives.
 */
package com.syrerix.mytv;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Category;
import com.syrerix.mytv.model.Channel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ChannelAdapter;
import unnamed.HttpUtil;
import unnamed.MediaControl;

public class LivePlayer extends AppCompatActivity {

    /**
     * Position of the channel now playing; it stays -1 until playChannel first runs, and the swipe
     * handler checks for that value.
     */
    public int currentIndex = -1;
    /**
     * Music stream volume in steps from 0 to maxVolume, read from AudioManager in onCreate and
     * changed only by the volume drag.
     */
    public int currentVolume = -1;
    public int maxVolume;
    /**
     * Window brightness used by the left-edge drag, kept between 0.01 and 1; onCreate starts it at
     * 0.5 instead of reading the current window value.
     */
    public float brightness = -1;
    public LinearLayout infoBar;
    public LinearLayout leftMenu;
    public FrameLayout videoContainer;
    public ChannelAdapter channelAdapter;
    public ListView channelList;
    /**
     * Hides the info bar 3.5 seconds after showInfoBar starts it; every path that opens the menu
     * cancels it first, so an old countdown can't hide a freshly shown bar.
     */
    public CountDownTimer infoBarTimer;
    /**
     * Hides the volume/brightness overlay 1.5 seconds after the last drag step, because each step
     * restarts it.
     */
    public CountDownTimer overlayTimer;
    public TextView channelIndex, channelName, categoryName;
    public ImageView backgroundImage, channelLogo, operationPercent, operationBackground;
    public AudioManager audioManager;
    /**
     * Value of the "TYPE" extra, passed to setMediaSource; onCreate closes the screen for any
     * value but 1.
     */
    public int playerType;
    /**
     * Stays null until a channel plays; several handlers use null to mean "nothing playing yet",
     * keeping the menu open or closing the screen instead.
     */
    public MediaControl videoPlayer = null;
    /**
     * Guide request for the current channel, kept so that playChannel can cancel it on the next
     * switch.
     */
    public ChannelEpgTask epgTask;
    public View operationOverlay;
    public GestureDetector gestureDetector;
    /**
     * Formats guide start and stop times as hours and minutes after they are turned from seconds
     * into a Date.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Turns touches on the video area into actions: a single tap toggles the menu, a horizontal
     * fling changes channel, and a vertical drag near the left or right edge sets brightness or
     * volume.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here claims the gesture; otherwise the detector would not see the
            // later events that make up taps, flings and scrolls.
            return true;
        }

        /**
         * The tap is only confirmed once a double tap is ruled out. It closes the menu only when a
         * player exists, so before the first channel plays, the menu can't be dismissed into an
         * empty screen.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (leftMenu.getVisibility() == View.VISIBLE) {
                if (videoPlayer != null) {
                    leftMenu.setVisibility(View.GONE);
                    showInfoBar();
                }
            } else {
                infoBarTimer.cancel();
                infoBar.setVisibility(View.GONE);
                leftMenu.setVisibility(View.VISIBLE);
                leftMenu.requestFocus();
            }
            return true;
        }

        /**
         * Swiping right moves to the next channel and swiping left to the previous one, keeping
         * the list selection, the checked item and playback in step.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
            float touchMoveY = e2.getY() - e1.getY();
            float touchMoveX = e2.getX() - e1.getX();
            // The swipe must be more horizontal than vertical, and its velocity in pixels per
            // second must exceed its distance in pixels.
            if (Math.abs(touchMoveX) > Math.abs(touchMoveY) && Math.abs(velocityX) > Math.abs(touchMoveX)) {
                // The swipe must cover more than a quarter of the screen width; for example, on a
                // 1080-pixel-wide screen it needs more than 270 pixels.
                if (touchMoveX > (displayMetrics.widthPixels / 4f)) {
                    int itemCount = channelList.getCount();
                    // Requires that a channel is already playing and that a next item exists, so a
                    // swipe past the last channel is ignored and the method returns false.
                    if (currentIndex != -1 && currentIndex + 1 < itemCount) {
                        channelList.setSelection(currentIndex + 1);
                        channelList.setItemChecked(currentIndex + 1, true);
                        playChannel(currentIndex + 1);
                        showInfoBar();
                        return true;
                    }
                } else if (touchMoveX < -(displayMetrics.widthPixels / 4f)) {
                    // Being above 0 means a previous channel exists; this also rules out -1, so
                    // nothing happens before the first channel plays.
                    if (currentIndex > 0) {
                        channelList.setSelection(currentIndex - 1);
                        channelList.setItemChecked(currentIndex - 1, true);
                        playChannel(currentIndex - 1);
                        showInfoBar();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only mostly vertical scrolls that start in the outer quarters are handled; anything
         * else, including drags in the middle half, goes to the default handler.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The check uses this step's deltas, not the whole drag, so a drag that turns vertical
            // part-way through still counts.
            if (Math.abs(distanceX) < Math.abs(distanceY)) {
                float x = e1.getX();
                DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
                int windowWidth = displayMetrics.widthPixels;
                int windowHeight = displayMetrics.heightPixels;
                // right quarter of the screen adjusts the volume
                if (x > windowWidth * 3.0 / 4.0) {
                    // Half the screen height is split into maxVolume steps; for example, with a
                    // height of 1920 and 15 steps, each step is 64 pixels of drag.
                    int volumeStepHeight = windowHeight / 2 / maxVolume;
                    float touchScrollVolume = (e2.getY() - e1.getY());
                    // The drag total before this step is compared with the total now, and only
                    // whole-step boundaries crossed count. For example, with a total of 130,
                    // distanceY 10, distanceX 0 and a step of 64: old = 120/64 = 1, new = 130/64 =
                    // 2, so the volume moves by 1.
                    int oldVolume = (int) (((touchScrollVolume) - (distanceY - distanceX)) / volumeStepHeight);
                    int newVolume = (int) ((touchScrollVolume) / volumeStepHeight);
                    if (oldVolume != newVolume) {
                        int moveVolume = newVolume - oldVolume;
                        if (moveVolume != 0) {
                            currentVolume += moveVolume;
                            // Clamping keeps the value within the range AudioManager accepts for
                            // this stream.
                            if (currentVolume > maxVolume) {
                                currentVolume = maxVolume;
                            } else if (currentVolume < 0) {
                                currentVolume = 0;
                            }
                            operationBackground.setImageResource(R.drawable.video_volumn_bg);
                            operationOverlay.setVisibility(View.VISIBLE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            ViewGroup.LayoutParams layoutParams = operationPercent.getLayoutParams();
                            // The filled bar width is the full bar's width scaled by the volume
                            // share; for example, with a 200-pixel bar at volume 6 of 15, it is 80
                            // pixels.
                            layoutParams.width = findViewById(R.id.operation_full).getLayoutParams().width * currentVolume / maxVolume;
                            operationPercent.setLayoutParams(layoutParams);
                            // Restarting the timer on every step keeps the overlay visible while
                            // the user keeps dragging.
                            overlayTimer.cancel();
                            overlayTimer.start();
                        }
                    }
                    return true;
                } else if (x < windowWidth / 4.0) {
                    // left quarter of the screen adjusts the brightness
                    float touchScrollBright = (e2.getY() - e1.getY());
                    // The full screen height maps to 200 units of 0.01 brightness each. For
                    // example, with height 2000, total 100, distanceY 20 and distanceX 0: old =
                    // 80*200/2000 = 8, new = 10, so brightness changes by 0.02.
                    int oldBrightness = (int) ((touchScrollBright - (distanceY - distanceX)) * 200 / windowHeight);
                    int newBrightness = (int) ((touchScrollBright * 200) / windowHeight);
                    if (oldBrightness != newBrightness) {
                        int moveBrightness = newBrightness - oldBrightness;
                        if (moveBrightness != 0) {
                            // Each unit changes brightness by 0.01, so a drag across the whole
                            // screen height covers up to twice the full 0–1 range.
                            brightness += moveBrightness * 0.01f;
                            // The lower limit of 0.01 keeps the window value above zero, so the
                            // screen never reaches the dimmest setting through this drag.
                            if (brightness > 1f) {
                                brightness = 1f;
                            } else if (brightness < 0.01f) {
                                brightness = 0.01f;
                            }
                            operationBackground.setImageResource(R.drawable.video_brightness_bg);
                            operationOverlay.setVisibility(View.VISIBLE);
                            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                            layoutParams.screenBrightness = brightness;
                            getWindow().setAttributes(layoutParams);
                            ViewGroup.LayoutParams params = operationPercent.getLayoutParams();
                            // The filled width is the full bar width times the 0.01–1 brightness
                            // value.
                            params.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * brightness);
                            operationPercent.setLayoutParams(params);
                            overlayTimer.cancel();
                            overlayTimer.start();
                        }
                    }
                    return true;
                }
            }
            // Scrolls that are not handled, such as mostly horizontal ones, go to the default
            // handler, which lets onFling see horizontal swipes.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Plays the channel at a list position and updates the info bar and guide to match. The
     * position must be a valid index into the adapter's channels; only an empty list and a null
     * entry are guarded.
     */
    public final void playChannel(int position) {
        if (channelAdapter.channels.isEmpty())
            return;
        Channel channel = channelAdapter.channels.get(position);
        if (channel == null)
            return;
        // A player is fetched from Global on every call and placed in the container in place of
        // the previous fragment.
        videoPlayer = Global.getPlayer();
        getSupportFragmentManager().beginTransaction().
                setReorderingAllowed(true)
                .replace(R.id.videoContainer, (Fragment) videoPlayer).commit();
        // The source is set straight after a commit that has not run yet, so setMediaSource and
        // onResume act on a fragment that is not attached.
        videoPlayer.setMediaSource(playerType, channel.url);
        videoPlayer.onResume();
        // The number shown to the user starts at 1, while list positions start at 0.
        channelIndex.setText(String.valueOf(position + 1));
        channelName.setText(channel.title);
        Glide.with(LivePlayer.this).
                load(channel.image).
                error(R.drawable.no_image).
                into(channelLogo);
        // currentIndex is set only after the switch, so the swipe and click handlers compare
        // against the channel now playing.
        currentIndex = position;
        // The previous channel's guide request is cancelled, so its reply can't reach the info bar.
        if (epgTask != null)
            epgTask.cancel(false);
        epgTask = new ChannelEpgTask(channel);
        epgTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_player);
        backgroundImage = findViewById(R.id.background);
        // The background image loads only when Global.bg_live is set and not empty; otherwise the
        // layout's own background stays.
        if (Global.bg_live != null && Global.bg_live.length() > 0)
            Glide.with(LivePlayer.this).load(Global.bg_live).into(backgroundImage);
        videoContainer = findViewById(R.id.videoContainer);
        leftMenu = findViewById(R.id.left_menu);
        channelList = findViewById(R.id.list_chn);
        infoBar = findViewById(R.id.info_bar);
        categoryName = findViewById(R.id.cat_name);
        channelName = findViewById(R.id.chn_name);
        channelIndex = findViewById(R.id.chn_index);
        channelLogo = findViewById(R.id.chn_logo);
        // The 500 ms ticks do nothing; only onFinish matters, hiding the bar once 3.5 seconds have
        // passed.
        infoBarTimer = new CountDownTimer(3500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                infoBar.setVisibility(View.GONE);
            }
        };
        channelAdapter = new ChannelAdapter(this);
        // A missing "TYPE" extra gives -1, which fails the check below like any value other than
        // 1.
        playerType = getIntent().getIntExtra("TYPE", -1);
        if (playerType != 1) {
            finish();
        }
        Category category = null;
        // From API 33 the typed getSerializableExtra is used; older versions need the untyped call
        // and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            category = getIntent().getSerializableExtra("CATEGORY", Category.class);
        } else {
            category = (Category) getIntent().getSerializableExtra("CATEGORY");
        }
        if (category == null) {
            finish();
        } else {
            // A positive id is a normal category: it uses channels already carried in the Intent,
            // or else fetches them in the background. Id 0 means favorites from Global.db, and any
            // negative id closes the screen.
            if (category.id > 0) {
                categoryName.setText(category.title);
                if (category.channels.isEmpty()) {
                    new CategoryLoadTask(category).execute();
                } else {
                    channelAdapter.channels.addAll(category.channels);
                }
            } else if (category.id == 0) {
                // Favorites are read at once from Global.db on the main thread; no network load is
                // needed.
                categoryName.setText(R.string.favorites_live);
                channelAdapter.channels.addAll(Global.db.getChannels());
            } else {
                finish();
            }
        }
        channelList.setAdapter(channelAdapter);
        // Clicking the channel already playing just closes the menu and shows the info bar, so
        // playback doesn't restart; any other item starts playing.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentIndex == position) {
                    leftMenu.setVisibility(View.GONE);
                    showInfoBar();
                } else {
                    playChannel(position);
                }
            }
        });
        // Handles remote keys while the list has focus: Back closes the menu, or the screen when
        // nothing plays, and left/right page through the list.
        channelList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (videoPlayer != null) {
                            leftMenu.setVisibility(View.GONE);
                            showInfoBar();
                        } else {
                            finish();
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left pages up by one screenful of rows, the number of visible children.
                        // For example, with selection 25, 8 visible rows and first visible 20, it
                        // selects 17 and scrolls to 12; results below zero snap to 0.
                        int top = channelList.getFirstVisiblePosition() - channelList.getChildCount();
                        int index = channelList.getSelectedItemPosition() - channelList.getChildCount();
                        if (index > 0)
                            channelList.setSelection(index);
                        else
                            channelList.setSelection(0);
                        if (top > 0)
                            channelList.smoothScrollToPositionFromTop(top, 0);
                        else
                            channelList.smoothScrollToPositionFromTop(0, 0);
                        return true;

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        int count = channelList.getCount();

                        // Right pages down the same way; results at or past the end snap to the
                        // last item, count - 1.
                        int bottom = channelList.getFirstVisiblePosition() + channelList.getChildCount();
                        int index = channelList.getSelectedItemPosition() + channelList.getChildCount();
                        if (index < count)
                            channelList.setSelection(index);
                        else
                            channelList.setSelection(count - 1);
                        if (bottom < count)
                            channelList.smoothScrollToPositionFromTop(bottom, 0);
                        else
                            channelList.smoothScrollToPositionFromTop(count - 1, 0);
                        return true;
                    }


                }

                return false;
            }

        });
        // A long press toggles the channel's favorite state in Global.db and redraws the list so
        // the item reflects the change.
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Channel channel = channelAdapter.channels.get(position);
                if (Global.db.isFavorite(channel)) {
                    Global.db.removeChannel(channel);
                } else {
                    Global.db.addChannel(channel);
                }
                channelAdapter.notifyDataSetChanged();
                return false;
            }
        });
        // A plain click on the video area toggles the menu in the same way as a confirmed tap.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftMenu.getVisibility() == View.VISIBLE) {
                    if (videoPlayer != null) {
                        leftMenu.setVisibility(View.GONE);
                        showInfoBar();
                    }
                } else {
                    infoBarTimer.cancel();
                    infoBar.setVisibility(View.GONE);
                    leftMenu.setVisibility(View.VISIBLE);
                    leftMenu.requestFocus();
                }
            }
        });
        operationOverlay = findViewById(R.id.operation_volume_brightness);
        operationPercent = findViewById(R.id.operation_percent);
        operationBackground = findViewById(R.id.operation_bg);
        // The maximum and current volume are read once here; the volume drag then tracks
        // currentVolume itself rather than re-reading the system value.
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        brightness = 0.5f;
        gestureDetector = new GestureDetector(LivePlayer.this, new GestureListener());
        // This timer hides the volume/brightness overlay; the drag handlers use it, so it must
        // exist before touch events arrive.
        overlayTimer = new CountDownTimer(1500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                operationOverlay.setVisibility(View.GONE);
            }
        };
        // All touches on the video area go through the gesture detector; its result decides
        // whether the touch is consumed.
        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // The screen opens with the menu shown and focused so the user can pick a channel.
        leftMenu.setVisibility(View.VISIBLE);
        infoBar.setVisibility(View.GONE);
        channelList.requestFocus();
        // When channels are already available, the first one is selected and played at once. When
        // CategoryLoadTask is fetching them, its onPostExecute does this instead.
        if (!channelAdapter.channels.isEmpty()) {
            channelList.setSelection(0);
            channelList.setItemChecked(0, true);
            channelList.smoothScrollToPositionFromTop(0, 0, 100);
            playChannel(0);
        }
        // Focus is requested again 300 ms later, after the first layout pass, so the list keeps
        // focus once the player fragment is added.
        new CountDownTimer(300, 300) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                channelList.requestFocus();
            }
        }.start();
    }

    /**
     * Shows the channel info bar for 3.5 seconds, restarting the countdown if it is already shown.
     * It does nothing while no player exists.
     */
    public final void showInfoBar() {
        infoBarTimer.cancel();
        if (videoPlayer != null) {
            // The player gets the current screen size each time the bar is shown.
            videoPlayer.setAspectRatio(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            infoBar.setVisibility(View.VISIBLE);
            infoBarTimer.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter, center and menu keys toggle the menu. Up and down change channel only while the
        // menu is hidden, and info shows the bar. The handled cases return true; info and all
        // other keys still reach the default handler.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
                if (leftMenu.getVisibility() == View.VISIBLE) {
                    //hide left menu
                    leftMenu.setVisibility(View.GONE);
                    showInfoBar();
                } else {
                    infoBarTimer.cancel();
                    infoBar.setVisibility(View.GONE);
                    leftMenu.setVisibility(View.VISIBLE);
                    leftMenu.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                //Channel UP
                if (leftMenu.getVisibility() != View.VISIBLE) {
                    // Up moves to the next item, measured from the list's selected position rather
                    // than currentIndex. At the last channel nothing changes, but the bar is still
                    // shown.
                    int count = channelList.getCount();
                    int position = channelList.getSelectedItemPosition();
                    position = position + 1;
                    if (position < count) {
                        channelList.setSelection(position);
                        channelList.setItemChecked(position, true);
                        channelList.smoothScrollToPositionFromTop(position, 0, 100);
                        playChannel(position);
                    }
                    showInfoBar();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                //Channel DOWN
                if (leftMenu.getVisibility() != View.VISIBLE) {
                    // Down moves to the previous item and stops at position 0.
                    int position = channelList.getSelectedItemPosition();
                    if (position > 0) {
                        position = position - 1;
                        channelList.setSelection(position);
                        channelList.setItemChecked(position, true);
                        channelList.smoothScrollToPositionFromTop(position, 0, 100);
                        playChannel(position);
                    }
                    showInfoBar();
                }
                return true;
            // Info closes the menu and shows the bar, then breaks, so the default handler also
            // receives the key.
            case KeyEvent.KEYCODE_INFO:
                leftMenu.setVisibility(View.GONE);
                showInfoBar();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the channel list for a category in the background, adds it to the list, plays the
     * first channel, then starts CategoryEpgTask to fill in guide data.
     */
    @SuppressLint("StaticFieldLeak")
    public final class CategoryLoadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The fetched channels are appended to this category's own list, which onPostExecute then
         * copies into the adapter.
         */
        public final Category category;

        public CategoryLoadTask(Category category) {
            this.category = category;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Boolean doInBackground(String... strings) {
            if (category == null)
                return false;
            // The request is made on the worker thread; the response text is parsed below as a
            // JSON array with one object per channel.
            String jsonData = HttpUtil.get(Global.getLiveStreams(category.id));
            try {
                JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Channel channel = new Channel();
                    // "stream_id", "name" and "direct_source" are required. A missing one throws,
                    // the catch returns false, and nothing reaches the adapter.
                    channel.id = jsonObject.getInt("stream_id");
                    channel.title = jsonObject.getString("name");
                    channel.url = jsonObject.getString("direct_source");
                    // "stream_icon" and "epg_listings" are optional. Only the first listing is
                    // kept, as the current program.
                    if (jsonObject.has("stream_icon"))
                        channel.image = jsonObject.getString("stream_icon");
                    if (jsonObject.has("epg_listings")) {
                        JSONArray arrayCurrent = jsonObject.getJSONArray("epg_listings");
                        if (arrayCurrent.length() > 0) {
                            JSONObject jsonCurrent = arrayCurrent.getJSONObject(0);
                            channel.current = Global.decode64(jsonCurrent.getString("title"));
                            channel.start_current = jsonCurrent.getLong("start_timestamp");
                            channel.end_current = jsonCurrent.getLong("stop_timestamp");
                            channel.desc_current = Global.decode64(jsonCurrent.getString("description"));
                        }
                    }
                    // Channels parsed before a failing entry stay in the category, but a failure
                    // means onPostExecute adds none of them to the list.
                    category.channels.add(channel);
                }
            } catch (Exception ex) {
                // Any parse error, including a response that is not a JSON array, ends the task
                // with false.
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // On success, the list and playback are set up on the main thread, since onPostExecute
            // runs there.
            if (success) {
                if (category != null) {
                    channelAdapter.channels.addAll(category.channels);
                    channelAdapter.notifyDataSetChanged();
                    channelList.requestFocus();
                    channelList.setSelection(0);
                    channelList.setItemChecked(0, true);
                    channelList.smoothScrollToPositionFromTop(0, 0, 100);
                    playChannel(0);
                    // The category guide is fetched only after the list is filled, so its lookups
                    // by id can find the channels.
                    new CategoryEpgTask(category).execute();
                }
            }
        }
    }

    /**
     * Fetches guide data for a whole category and stores each stream's first listing on the
     * matching channel, then redraws the list.
     */
    @SuppressLint("StaticFieldLeak")
    public final class CategoryEpgTask extends AsyncTask<String, Void, Boolean> {
        public final Category category;

        public CategoryEpgTask(Category category) {
            this.category = category;
        }

        @Override
        public Boolean doInBackground(String... strings) {
            if (category == null)
                return false;
            // The response is read as an array of objects, each with a "stream_id" and an optional
            // "epg_listings".
            String jsonData = HttpUtil.get(Global.getLiveCategoryEpg(category.id));
            try {
                JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int id = jsonObject.getInt("stream_id");
                    if (jsonObject.has("epg_listings")) {
                        JSONArray arrayCurrent = jsonObject.getJSONArray("epg_listings");
                        if (arrayCurrent.length() > 0) {
                            // Streams with no matching channel in the category are skipped.
                            Channel channel = category.getChannelById(id);
                            if (channel != null) {
                                JSONObject jsonCurrent = arrayCurrent.getJSONObject(0);
                                channel.current = Global.decode64(jsonCurrent.getString("title"));
                                channel.start_current = jsonCurrent.getLong("start_timestamp");
                                channel.end_current = jsonCurrent.getLong("stop_timestamp");
                                channel.desc_current = Global.decode64(jsonCurrent.getString("description"));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A parse error stops the loop, but channels updated before it keep their new
                // values; the list is not redrawn in that case.
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (success) {
                // The list is redrawn so items can show the updated guide data.
                channelAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the current and next program for one channel, stores them on that channel, and then
     * fills the info bar's guide views.
     */
    @SuppressLint("StaticFieldLeak")
    public final class ChannelEpgTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The channel fixed at creation is the one whose fields are written and then drawn.
         */
        public final Channel channel;

        public ChannelEpgTask(Channel channel) {
            this.channel = channel;
        }

        @Override
        public Boolean doInBackground(String... strings) {
            if (channel == null)
                return false;
            // The task holds the channel it was started for; playChannel cancels it on a switch.
            String jsonData = HttpUtil.get(Global.getLiveStreamEpg(channel.id));
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // The response is one object whose "epg_listings" array gives the current program
                // first and the next one second.
                JSONArray jsonArray = jsonObject.getJSONArray("epg_listings");
                if (jsonArray.length() > 0) {
                    JSONObject jsonCurrent = jsonArray.getJSONObject(0);
                    channel.current = Global.decode64(jsonCurrent.getString("title"));
                    channel.start_current = jsonCurrent.getLong("start_timestamp");
                    channel.end_current = jsonCurrent.getLong("stop_timestamp");
                    channel.desc_current = Global.decode64(jsonCurrent.getString("description"));
                }
                // A second listing is read only when present; with one listing, the channel keeps
                // whatever next-program values it already held.
                if (jsonArray.length() > 1) {
                    JSONObject jsonNext = jsonArray.getJSONObject(1);
                    channel.next = Global.decode64(jsonNext.getString("title"));
                    channel.start_next = jsonNext.getLong("start_timestamp");
                    channel.end_next = jsonNext.getLong("stop_timestamp");
                    channel.desc_next = Global.decode64(jsonNext.getString("description"));
                }
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // A failed request still redraws the bar from what this channel holds, so the previous
            // channel's program doesn't stay under the new name.
            if (channel != null) {
                // Current-program details are drawn only for a positive start and an end after the
                // start; otherwise the "No epg available" text is shown.
                if (channel.start_current > 0 && channel.end_current > channel.start_current) {
                    ((ProgressBar) findViewById(R.id.epg_progress)).setProgress(0);
                    ((TextView) findViewById(R.id.epg_current_title)).setText(channel.current);
                    ((TextView) findViewById(R.id.epg_current_time)).setText(timeFormat.format(new Date(channel.start_current * 1000)));
                    ((TextView) findViewById(R.id.epg_current_delay)).setText(timeFormat.format(new Date(channel.end_current * 1000)));
                    // Guide timestamps are seconds since the epoch, so the clock is divided by
                    // 1000 here and the stored values are multiplied by 1000 when formatted.
                    long nowTime = System.currentTimeMillis() / 1000;
                    int progress = 0;
                    // Progress stays 0 before the program starts and becomes 100 once it has
                    // ended.
                    if (nowTime >= channel.start_current) {
                        if (nowTime >= channel.end_current) {
                            progress = 100;
                        } else {
                            long timeDelay = channel.end_current - channel.start_current;
                            if (timeDelay > 0) {
                                // The elapsed time is scaled to 0–100; for example, with start
                                // 1000, end 4600 and now 2800, the result is 1800*100/3600 = 50.
                                progress = (int) ((nowTime - channel.start_current) * 100 / timeDelay);
                            }
                        }
                    }
                    ((ProgressBar) findViewById(R.id.epg_progress)).setProgress(progress);
                } else {
                    ((ProgressBar) findViewById(R.id.epg_progress)).setProgress(0);
                    ((TextView) findViewById(R.id.epg_current_title)).setText("No epg available");
                    ((TextView) findViewById(R.id.epg_current_time)).setText("");
                    ((TextView) findViewById(R.id.epg_current_delay)).setText("");
                }
                // The next-program row uses the same validity check and is cleared when no valid
                // next listing is stored.
                if (channel.start_next > 0 && channel.end_next > channel.start_next) {
                    ((TextView) findViewById(R.id.epg_next_title)).setText(channel.next);
                    ((TextView) findViewById(R.id.epg_next_time)).setText(timeFormat.format(new Date(channel.start_next * 1000)));
                    ((TextView) findViewById(R.id.epg_next_delay)).setText(timeFormat.format(new Date(channel.end_next * 1000)));
                } else {
                    ((TextView) findViewById(R.id.epg_next_title)).setText("");
                    ((TextView) findViewById(R.id.epg_next_time)).setText("");
                    ((TextView) findViewById(R.id.epg_next_delay)).setText("");
                }
            }
        }
    }
}
