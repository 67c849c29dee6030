package com.syrerix.mytv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.ServiceServer;
import unnamed.FavoritesDatabase;

/**
 * Test helper: runs the server stand-in once, and sets up Global as a successful login would leave
 * it (the stand-in refuses every login, so screens behind it start from here).
 */
public final class Behind {
    public static ServiceServer server;

    public static ServiceServer server() throws Exception {
        // Started once and kept in the static field, so every later test in the JVM reuses it.
        if (server == null) {
            server = ServiceServer.start(0);
        }
        // Set on every call, so a test that pointed mytv.server elsewhere gets the server's
        // address back.
        System.setProperty("mytv.server", server.base);
        return server;
    }

    public static Context login() throws Exception {
        server();
        Context context = RuntimeEnvironment.getApplication();
        // Closes the database an earlier test left in Global before replacing it.
        if (Global.db != null) {
            Global.db.close();
        }
        Global.db = new FavoritesDatabase(context);
        Global.spGlobal = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();
        Global.code = "1234";
        Global.expire = "2027-12-31";
        Global.msg = "Welcome";
        Global.player = 0;
        Global.spanCount = 6;
        // Emptied so lists cached by an earlier test never reach this one.
        Global.liveList.clear();
        Global.movieList.clear();
        Global.serieList.clear();
        return context;
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the ten seconds. Each round drains the main looper so posted
        // results get delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last drain and check, so a condition met during the final sleep still passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
