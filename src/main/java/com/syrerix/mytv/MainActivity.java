/*
 * Shows the home screen after login: a clock, the background and logo from URLs in Global, the
 * last server message, a single-row list of Live, Movies and Series entries, and a settings
 * button. Selecting an entry starts MenuActivity with the entry id as the "TYPE" extra, and the
 * settings button starts SettingsActivity. Creation also starts MainExitHandler, which fetches
 * update information in the background. When the server reports a newer version, it shows a dialog
 * whose buttons are handled by ExitDialogClickListener and UpdateDownloadClickListener.
 */
package com.syrerix.mytv;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrerix.mytv.model.Bouquet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.HttpUtil;

public class MainActivity extends AppCompatActivity {

    public RecyclerView bouquetList;
    public ArrayList<Bouquet> bouquets;

    public ImageView backgroundView;
    public ImageView logoView;

    public TextClock clockView;
    public ImageView settingsButton;

    public GridLayoutManager gridLayoutManager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        clockView = findViewById(R.id.time_id);
        TextClock dateView = findViewById(R.id.date_id);

        // On Lollipop and later the clock shows only the 24-hour format; on older versions both
        // formats are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clockView.setFormat24Hour("HH:mm");
            clockView.setFormat12Hour(null);
        } else {
            clockView.setFormat24Hour("kk:mm");
            clockView.setFormat12Hour("hh:mm");
        }

        backgroundView = findViewById(R.id.background);
        // Each image loads only when its URL is set and non-empty; otherwise the layout's own
        // image stays.
        if (Global.background != null && Global.background.length() > 0) {
            Glide.with(this).load(Global.background).into(backgroundView);
        }

        logoView = findViewById(R.id.app_logo);
        if (Global.logo != null && Global.logo.length() > 0) {
            Glide.with(this).load(Global.logo).into(logoView);
        }

        TextView messageView = findViewById(R.id.main_message);
        messageView.setText(Global.msg);

        bouquetList = findViewById(R.id.bqtList);
        // A span count of 1 with horizontal orientation gives one row that scrolls sideways.
        gridLayoutManager = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        bouquetList.setLayoutManager(gridLayoutManager);

        bouquets = new ArrayList<>();

        // Ids 1, 2 and 3 become the "TYPE" extra passed to MenuActivity; image URLs may be null
        // when the login response lacked those keys.
        bouquets.add(new Bouquet(1, Global.menu_live, "Live"));
        bouquets.add(new Bouquet(2, Global.menu_movies, "Movies"));
        bouquets.add(new Bouquet(3, Global.menu_series, "Series"));

        BouquetAdapter bouquetAdapter = new BouquetAdapter(this, bouquets);
        bouquetList.setAdapter(bouquetAdapter);

        settingsButton = findViewById(R.id.btn_config);
        if (Global.menu_settings != null && Global.menu_settings.length() > 0) {
            Glide.with(this).load(Global.menu_settings).into(settingsButton);
        }

        settingsButton.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            ActivityOptions options = ActivityOptions.makeCustomAnimation(MainActivity.this, R.anim.zoom_from_bottom_right, R.anim.none);
            startActivity(intent, options.toBundle());
        });

        // The update check runs each time this activity is created.
        new MainExitHandler().execute();

        // Gives the list initial focus so remote or keyboard navigation starts on the entries.
        bouquetList.requestFocus();
    }

    public final class BouquetAdapter extends RecyclerView.Adapter<BouquetAdapter.BouquetViewHolder> {
        public final ArrayList<Bouquet> items = new ArrayList<>();

        public final Context context;

        /**
         * Copies the given entries into the adapter's own list, so later changes to the caller's
         * list do not affect the adapter.
         */
        public BouquetAdapter(Context context, List<Bouquet> items) {
            if (items != null) {
                this.items.addAll(items);
            }
            this.context = context;
        }

        @Override
        public final @NonNull
        BouquetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View postItem = layoutInflater.inflate(R.layout.item_bouquet, parent, false);

            // Items are made focusable so remote navigation reaches each one; the alpha of 0.9
            // dims unfocused items, and focus raises it to 1.0.
            postItem.setFocusable(true);
            postItem.setFocusableInTouchMode(true);
            postItem.setAlpha(0.9f);

            return new BouquetViewHolder(postItem);
        }

        @Override
        public final void onViewAttachedToWindow(@NonNull BouquetViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            gridLayoutManager.getPosition(holder.itemView);
        }

        @Override
        public final void onBindViewHolder(@NonNull BouquetViewHolder holder, int position) {
            Bouquet item = items.get(position);

            holder.titleView.setText(item.title);
            // R.drawable.logo is shown when the image fails to load.
            Glide.with(holder.itemView).load(item.image).error(R.drawable.logo).into(holder.imageView);

            // The first item is marked selected; every other position clears the flag, because a
            // recycled view may still carry it.
            if (position == 0) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        public final class BouquetViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final ImageView imageView;

            public BouquetViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
                imageView = itemView.findViewById(R.id.image);

                itemView.setOnClickListener(view -> {
                    // The position is read at click time, so the entry matches the item's current
                    // place in the adapter.
                    Bouquet item = items.get(getBindingAdapterPosition());
                    Intent intent = new Intent(MainActivity.this, MenuActivity.class);
                    intent.putExtra("TYPE", item.id);
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(MainActivity.this, R.anim.zoom_from_bottom_left, R.anim.none);
                    startActivity(intent, options.toBundle());
                });

                // Focus scales the item to 107% and sets full opacity; losing focus reverses both
                // changes.
                itemView.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        view.setSelected(true);
                        view.setHovered(true);
                        view.animate().scaleY(1.07f).scaleX(1.07f).start();
                        view.setAlpha(1.0f);
                        titleView.setHovered(true);
                    } else {
                        view.setSelected(false);
                        view.setHovered(false);
                        view.animate().scaleY(1.00f).scaleX(1.00f).start();
                        view.setAlpha(0.9f);
                        titleView.setHovered(false);
                    }
                });
            }
        }
    }

    /**
     * On API 30 and later this needs all-files access; earlier versions need both the read and
     * write runtime permissions granted.
     */
    public final boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            return (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED);
        }
    }

    public final class MainExitHandler extends AsyncTask<String, String, Boolean> {

        public final MainActivity activity = MainActivity.this;
        public int versionCode;
        public int minimumCode;
        public String versionName;
        public String versionLink;

        @Override
        public final Boolean doInBackground(String... strs) {

            // A null response ends the check without a dialog.
            String result = HttpUtil.fetch(Global.getUpdate());
            if (result == null) {
                return false;
            }
            try {
                JSONObject jsonObject = new JSONObject(result);

                // A missing "versionCode" or "minimumCode" throws and returns false.
                versionCode = jsonObject.getInt("versionCode");
                minimumCode = jsonObject.getInt("minimumCode");
                // The update is offered only when the server's versionCode exceeds 2, the version
                // value login stores; for example, 3 shows the dialog and 2 does not.
                if (versionCode > 2) {
                    versionName = jsonObject.getString("versionName");
                    versionLink = jsonObject.getString("versionLink");
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            if (result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                // The view is inflated with a null root because the dialog hosts it.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_update, null);
                TextView message = dialogView.findViewById(R.id.message);
                message.setText(String.format("A new version is available '%s', do you want to update your application", versionName));
                alertDialogBuilder.setView(dialogView);
                AlertDialog dialog = alertDialogBuilder.create();

                Button cancelButton = dialogView.findViewById(R.id.update_cancel);
                // Both listeners receive this task and the dialog they act on.
                cancelButton.setOnClickListener(new ExitDialogClickListener(this, dialog));

                Button okButton = dialogView.findViewById(R.id.update_ok);
                okButton.setOnClickListener(new UpdateDownloadClickListener(this, dialog));
                dialog.show();
            }
        }
    }
}
