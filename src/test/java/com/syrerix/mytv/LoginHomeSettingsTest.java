/*
 * Covers login, the home screen and settings under Robolectric against the local server, which
 * refuses the codes used here. Login tests cover local validation, the refusal message, automatic
 * login with a saved code, restore and the offline message. Home tests cover the bouquet list, its
 * menus and the update dialog through permissions and download. Settings tests check that spinners
 * persist to shared preferences and that disconnect clears them along with the favorites.
 */
package com.syrerix.mytv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginHomeSettingsTest {

    /**
     * Only starts the server, unlike Behind.login, so Global holds whatever the login screen sets
     * up itself.
     */
    static LoginActivity login() throws Exception {
        Behind.server();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static String message(LoginActivity activity) {
        return activity.messageView.getText().toString();
    }

    @Test
    public void shortCodeIsRefusedAndRetryBringsTheFormBack() throws Exception {
        LoginActivity activity = login();
        // Two digits fail the length check locally, so the message appears at once with no server
        // round trip.
        activity.codeInput.setText("12");
        activity.okButton.performClick();
        assertEquals(activity.getString(R.string.invalid_code), message(activity));
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        activity.retryButton.performClick();
        assertEquals(View.VISIBLE, activity.formLayout.getVisibility());
        assertEquals(View.GONE, activity.statusLayout.getVisibility());
    }

    @Test
    public void codeReachesTheServerWhichRefusesIt() throws Exception {
        LoginActivity activity = login();
        activity.codeInput.setText("12345");
        activity.okButton.performClick();
        // A code of valid length first shows the wait message synchronously, then the server's
        // refusal replaces it, and nothing is saved under active_code.
        assertEquals(activity.getString(R.string.would_you_wait), message(activity));
        Behind.await(() -> message(activity).equals("Activation code 12345 is not valid"));
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals("", Global.spGlobal.getString("active_code", ""));
    }

    @Test
    public void savedCodeLogsInByItself() throws Exception {
        Behind.server();
        // A code saved under active_code in user_info is filled in and submitted on creation, with
        // no button press.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .edit().putString("active_code", "777777").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("777777", activity.codeInput.getText().toString());
        Behind.await(() -> message(activity).equals("Activation code 777777 is not valid"));
    }

    @Test
    public void restoreIsRefused() throws Exception {
        LoginActivity activity = login();
        activity.restoreButton.performClick();
        // Restore leaves Global.code empty, and its refusal names the device instead of a code.
        assertEquals("", Global.code);
        Behind.await(() -> message(activity).startsWith("No subscription found for device "));
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
    }

    @Test
    public void noNetworkAsksToCheckTheConnection() throws Exception {
        Behind.server();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check fails before any request, so the message is set
        // synchronously.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.codeInput.setText("12345");
        activity.okButton.performClick();
        assertEquals(activity.getString(R.string.check_internet_connection), message(activity));
    }

    static AlertDialog updateDialog(MainActivity activity) throws Exception {
        // The update dialog comes from an asynchronous check at startup, so this waits until
        // ShadowDialog has recorded a dialog.
        Behind.await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeShowsTheBouquetsAndOpensTheirMenus() throws Exception {
        Behind.login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Welcome", ((TextView) activity.findViewById(R.id.main_message)).getText().toString());
        // Laying out at 1920 by 1080 creates the view holders; position 2 of three is Series,
        // which opens MenuActivity with TYPE 3.
        RecyclerView list = activity.bouquetList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 1080);
        assertEquals(3, list.getAdapter().getItemCount());
        View series = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Series", ((TextView) series.findViewById(R.id.title)).getText().toString());
        series.performClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(3, menu.getIntExtra("TYPE", 0));
        activity.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionalUpdateIsDismissedAndRequiredOneClosesTheApp() throws Exception {
        Behind.login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = updateDialog(activity);
        // At the server's default minimumCode of 2, Cancel just dismisses the dialog; raising it
        // to 3 makes the update required, and Cancel then finishes the activity.
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("'1.1'"));
        dialog.findViewById(R.id.update_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Clears recorded dialogs so updateDialog waits for the new activity's dialog instead of
        // returning the old one.
        ShadowDialog.reset();
        Behind.server.catalogue.getJSONObject("update").put("minimumCode", 3);
        try {
            MainActivity required = Robolectric.buildActivity(MainActivity.class).setup().get();
            updateDialog(required).findViewById(R.id.update_cancel).performClick();
            assertTrue(required.isFinishing());
        } finally {
            // Restores the shared server's catalogue so later tests see the optional update again.
            Behind.server.catalogue.getJSONObject("update").put("minimumCode", 2);
        }
    }

    @Test
    public void updateAsksForPermissionsThenDownloads() throws Exception {
        Context context = Behind.login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = updateDialog(activity);
        // With all-files access refused and installs not allowed, one OK click opens both settings
        // screens: storage access first, then unknown sources.
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_IGNORED);
        dialog.findViewById(R.id.update_ok).performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Once both are granted, OK enqueues one download and swaps the dialog for a progress
        // dialog whose message turns to the download text.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        dialog.findViewById(R.id.update_ok).performClick();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.loading_msg);
        Behind.await(() -> progress.getText().toString().startsWith("Downloading update"));
        // Broadcasting completion for download id 1 should bring the registered receiver count
        // down by one.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        Behind.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size() == receivers - 1);
    }

    @Test
    public void settingsSaveTheSpinnersAndDisconnectClearsEverything() throws Exception {
        Behind.login();
        // A favorite inserted directly lets the test see disconnect empty fav_movies.
        Global.db.database.execSQL("insert into fav_movies (id, title) values (1, 'kept')");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1234", ((TextView) activity.findViewById(R.id.cfg_code)).getText().toString());
        Spinner movies = activity.findViewById(R.id.spinner_movies);
        // Position 2 matches the spanCount of 6 set by Behind.login; selecting 0 stores a span
        // count of 4, and player position 1 stores player 1.
        assertEquals(2, movies.getSelectedItemPosition());
        movies.setSelection(0);
        ((Spinner) activity.findViewById(R.id.spinner_player)).setSelection(1);
        // Spinner selections arrive on a later looper pass, hence the wait before reading Global
        // and the preferences.
        Behind.await(() -> Global.spanCount == 4 && Global.player == 1);
        assertEquals(4, Global.spGlobal.getInt("spanCount", 0));
        assertEquals(1, Global.spGlobal.getInt("player", 0));

        activity.findViewById(R.id.cfg_disconnect).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative only closes the confirmation; the second confirmation's positive button clears
        // the player preference and the favorites, then opens the login screen.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Behind.await(() -> !confirm.isShowing());
        activity.findViewById(R.id.cfg_disconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Behind.await(() -> !Global.spGlobal.contains("player"));
        assertTrue(Global.db.getFavoriteMovies().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
