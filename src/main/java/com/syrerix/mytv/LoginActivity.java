/*
 * Activates the device. On start it reads the saved activation code and signs in automatically if
 * one exists; otherwise the user types a code or asks the server to restore one. prepareLogin
 * checks connectivity and the code, fills the MAC address and serial into Global, and switches to
 * the progress view; a background task starts only when it returns true. LoginTask saves the code
 * and expiry, copies server image URLs into Global and opens MainActivity on status 1. LoginScreen
 * fetches a restored code and starts LoginCountdownTimer. Every failure shows a message and a
 * retry button that leads back to the form.
 */
package com.syrerix.mytv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import unnamed.FavoritesDatabase;
import unnamed.HttpUtil;

public class LoginActivity extends AppCompatActivity {

    /**
     * The form holds code entry and the status layout holds progress and messages; each handler
     * shows one of them and hides the other.
     */
    public LinearLayout formLayout, statusLayout;
    public Button okButton, retryButton, restoreButton;
    public ProgressBar progressBar;
    public TextView messageView;
    public EditText codeInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        formLayout = findViewById(R.id.login_form);
        statusLayout = findViewById(R.id.login_status);

        okButton = findViewById(R.id.login_ok);
        restoreButton = findViewById(R.id.login_restore);
        retryButton = findViewById(R.id.login_retry);
        progressBar = findViewById(R.id.login_progress);
        messageView = findViewById(R.id.login_message);
        codeInput = findViewById(R.id.login_code);

        messageView.setText(R.string.login_activation_code);

        // Restore path: prepareLogin(false) re-reads the MAC address and serial and clears the
        // code before LoginScreen runs.
        restoreButton.setOnClickListener(view -> {
            if (prepareLogin(false)) {
                new LoginScreen().execute();
            }
        });

        okButton.setOnClickListener(view -> {
            // The code is copied before prepareLogin because its length check reads Global.code,
            // not the input field.
            Global.code = codeInput.getText().toString();
            if (prepareLogin(true)) {
                new LoginTask().execute();
            }
        });

        // Retry only returns to the form; the user must press OK or restore again to send a new
        // request.
        retryButton.setOnClickListener(view -> {
            statusLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            codeInput.requestFocus();
        });

        // The database and preferences must exist before the auto-login below, because LoginTask
        // writes through Global.edGlobal.
        Global.db = new FavoritesDatabase(this);

        Global.spGlobal = getSharedPreferences("user_info", MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();

        // An empty default means no code was saved, so the auto-login below is skipped.
        Global.code = Global.spGlobal.getString("active_code", "");

        String model = Build.MODEL;
        // When Build.MODEL reports "unknown", the product name is used instead.
        if (!model.equalsIgnoreCase("unknown")) {
            Global.model = model;
        } else {
            Global.model = Build.PRODUCT;
        }

        statusLayout.setVisibility(View.GONE);
        formLayout.setVisibility(View.VISIBLE);

        // A saved code follows the same path as pressing OK; for example, a saved 3-character code
        // fails the length check and shows the invalid-code message.
        if (Global.code.length() != 0) {
            codeInput.setText(Global.code);
            if (prepareLogin(true)) {
                new LoginTask().execute();
            }
        }
    }

    /**
     * Returns true only after switching to the progress view. With auth true it prepares a login
     * with the current code; with auth false it prepares a restore.
     */
    public final boolean prepareLogin(boolean auth) {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as disconnected.
        boolean connected = connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        if (!connected) {
            formLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            messageView.setText(R.string.check_internet_connection);
            retryButton.setVisibility(View.VISIBLE);
            return false;
        }

        if (auth) {
            // Codes shorter than 4 characters are rejected without a request; for example, "123"
            // shows invalid_code.
            if (Global.code.length() < 4) {
                formLayout.setVisibility(View.GONE);
                statusLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                messageView.setText(R.string.invalid_code);
                retryButton.setVisibility(View.VISIBLE);
                return false;
            }

            // For logins, the MAC address and serial are computed once and reused on later
            // attempts while they stay non-empty.
            if (Global.mac.length() == 0) {
                Global.mac = getMacAddress();
            }

            if (Global.sn.length() == 0) {
                Global.sn = getSerialNumber();
            }
        } else {
            // A restore re-reads both values every time and empties the code, which the server's
            // restored code then replaces.
            Global.mac = getMacAddress();
            Global.sn = getSerialNumber();
            Global.code = "";
        }

        formLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(R.string.would_you_wait);
        retryButton.setVisibility(View.INVISIBLE);

        return true;
    }

    public final class LoginTask extends AsyncTask<String, String, Boolean> {

        public JSONObject jsonObject;

        @Override
        public final Boolean doInBackground(String... strs) {

            // Reset so that onPostExecute takes the failure branch unless the server reports a
            // status.
            Global.status = -1;
            try {

                String result = HttpUtil.fetch(Global.getLogin());
                if (result == null) {
                    // A null response from fetch is reported as no network.
                    Global.msg = "No available networks.";
                    return false;
                }

                // Fallback message, kept when the JSON has no "status" or no "msg", or when
                // parsing throws.
                Global.msg = "Invalid data from server";

                jsonObject = new JSONObject(result);
                if (jsonObject.has("status")) {
                    Global.status = jsonObject.getInt("status");
                    if (jsonObject.has("msg")) {
                        Global.msg = jsonObject.getString("msg");
                    }

                    if (Global.status == 1) {

                        // Persists version 2, the code, the MAC address and the expiry; commit
                        // writes synchronously, which is acceptable on this background thread.
                        Global.edGlobal.putInt("version", 2);
                        Global.edGlobal.putString("active_code", Global.code);
                        Global.edGlobal.putString("mac", Global.mac);
                        Global.edGlobal.putString("expired_time", jsonObject.getString("date_expiration"));
                        Global.edGlobal.commit();

                        Global.expire = jsonObject.getString("date_expiration");

                        // Each URL is copied only when its key is present, so a missing key leaves
                        // the previous value, which is null on the first login.
                        if (jsonObject.has("live"))
                            Global.menu_live = jsonObject.getString("live");

                        if (jsonObject.has("movie")) {
                            Global.menu_movies = jsonObject.getString("movie");
                        }

                        if (jsonObject.has("series")) {
                            Global.menu_series = jsonObject.getString("series");
                        }

                        if (jsonObject.has("setting")) {
                            Global.menu_settings = jsonObject.getString("setting");
                        }

                        if (jsonObject.has("favoris")) {
                            Global.icon_favoris = jsonObject.getString("favoris");
                        }

                        if (jsonObject.has("recemment")) {
                            Global.icon_latest = jsonObject.getString("recemment");
                        }

                        if (jsonObject.has("logo")) {
                            Global.logo = jsonObject.getString("logo");
                        }

                        if (jsonObject.has("background")) {
                            Global.background = jsonObject.getString("background");
                        }

                        if (jsonObject.has("bg_live")) {
                            Global.bg_live = jsonObject.getString("bg_live");
                        }

                        if (jsonObject.has("bg_movie")) {
                            Global.bg_movies = jsonObject.getString("bg_movie");
                        }

                        if (jsonObject.has("bg_series")) {
                            Global.bg_series = jsonObject.getString("bg_series");
                        }

                        if (jsonObject.has("bg_setting")) {
                            Global.bg_settings = jsonObject.getString("bg_setting");
                        }

                        // Clears the cached category lists so they are reloaded for this account.
                        Global.liveList.clear();
                        Global.movieList.clear();
                        Global.serieList.clear();
                        return true;
                    }
                }
            } catch (Exception e) {

            }
            // Reached on a non-1 status, a missing "status" key or any exception, such as a
            // missing "date_expiration"; Global.msg keeps the last value set.
            return false;
        }

        @Override
        public final void onPostExecute(Boolean result) {

            progressBar.setVisibility(View.INVISIBLE);
            messageView.setText(Global.msg);

            // The branch follows Global.status, not the Boolean returned by doInBackground.
            if (Global.status == 1) {
                // Player and column preferences are loaded here, before MainActivity starts.
                Global.spanCount = Global.spGlobal.getInt("spanCount", 6);
                Global.player = Global.spGlobal.getInt("player", 0);

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so Back from MainActivity does not return to
                // it.
                finish();
            } else {
                retryButton.setVisibility(View.VISIBLE);
                retryButton.requestFocus();
            }
        }
    }

    public final class LoginScreen extends AsyncTask<String, String, Boolean> {

        public final LoginActivity activity = LoginActivity.this;
        public JSONObject jsonObject;

        @Override
        public final Boolean doInBackground(String... strs) {

            Global.status = -1;
            try {

                String result = HttpUtil.fetch(Global.getRestore());
                if (result == null) {
                    Global.msg = "No available networks.";
                    return false;
                }

                Global.msg = "Invalid data from server";

                jsonObject = new JSONObject(result);
                if (jsonObject.has("status")) {
                    Global.status = jsonObject.getInt("status");
                    if (jsonObject.has("msg")) {
                        Global.msg = jsonObject.getString("msg");
                    }

                    if (Global.status == 1) {
                        // A missing "code" key throws and takes the failure return, although the
                        // status is already 1.
                        Global.code = jsonObject.getString("code");
                        return true;
                    }
                }
            } catch (Exception e) {

            }
            return false;
        }

        @Override
        public final void onPostExecute(Boolean result) {

            progressBar.setVisibility(View.INVISIBLE);
            messageView.setText(Global.msg);
            if (Global.status == 1) {

                // Shows the restored code in the input; LoginCountdownTimer receives this task.
                codeInput.setText(Global.code);

                LoginCountdownTimer timer = new LoginCountdownTimer(this);
                timer.start();

            } else {
                retryButton.setVisibility(View.VISIBLE);
                retryButton.requestFocus();
            }
        }

    }

    // Tries the sysfs file and WifiManager on older devices, then the wlan0 interface;
    // falls back to the placeholder address when nothing valid is found
    @SuppressLint("HardwareIds")
    public final String getMacAddress() {

        String macAddress = null;
        // Below API 23, reads the wlan0 address from sysfs and then from WifiManager; later
        // versions skip straight to the interface scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                StringBuilder buf = new StringBuilder();
                FileReader in = new FileReader("/sys/class/net/wlan0/address");
                int count = 0;
                char[] buffer = new char[4096];
                while ((count = in.read(buffer)) >= 0) {
                    buf.append(buffer, 0, count);
                }
                in.close();
                macAddress = buf.toString();
                // 17 characters fits six two-digit hex pairs with colons, such as
                // AA:BB:CC:DD:EE:FF; content with a trailing newline is 18 characters long and
                // falls through to WifiManager.
                if (macAddress.length() == 17) {
                    return macAddress.toUpperCase();
                }
            } catch (Exception e) {

            }

            if (macAddress == null || macAddress.length() != 17 || macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {
                WifiInfo info;

                try {
                    WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    info = wManager.getConnectionInfo();
                    macAddress = info.getMacAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The WifiManager value is returned as reported, without uppercasing.
            if (macAddress != null && macAddress.length() == 17 && !macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {
                return macAddress;
            }
        }

        try {
            // If several interfaces are named wlan0, the last one scanned wins. %02X prints each
            // byte as two uppercase hex digits, so byte -1 prints as FF.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {

                    byte[] macBytes = nif.getHardwareAddress();

                    if (macBytes != null) {
                        macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]);
                    }
                }
            }
        } catch (Exception e) {

        }

        if (macAddress != null && macAddress.length() == 17 && !macAddress.equalsIgnoreCase("02:00:00:00:00:00")) {
            return macAddress;
        }
        // The placeholder is returned when no source gave a valid, non-placeholder address.
        return "02:00:00:00:00:00";
    }

    /**
     * Returns ANDROID_ID on API 29 and later. Below that it tries Build.SERIAL and then four
     * system properties in order, stopping at the first value that is not null, empty or
     * "unknown". It returns an empty string when all of them fail.
     */
    public final String getSerialNumber() {

        String serial = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            serial = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            serial = Build.SERIAL;
            if (serial == null || serial.equals("") || serial.equals("unknown")) {
                try {
                    // Calls a hidden platform class through reflection; any failure is printed and
                    // serial keeps the last value it read.
                    @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);
                    serial = (String) get.invoke(c, "gsm.sn1");
                    if (serial == null || serial.equals("") || serial.equals("unknown")) {
                        serial = (String) get.invoke(c, "ril.serialnumber");
                    }

                    if (serial == null || serial.equals("") || serial.equals("unknown")) {
                        serial = (String) get.invoke(c, "ro.serialno");
                    }

                    if (serial == null || serial.equals("") || serial.equals("unknown")) {
                        serial = (String) get.invoke(c, "sys.serialnumber");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (serial == null || serial.equals("") || serial.equals("unknown")) {
            return "";
        }
        return serial;
    }
}
