/*
 * Renders under native graphics mode at a fixed 960 by 540 dp landscape configuration, so the
 * window draws into a real bitmap. Waiting on either outcome lets both an accepted code and a
 * refused one end the run.
 */
package com.syrerix.mytv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start, outside the normal test run: runs the server stand-in and LoginActivity, types
 * the code given as -Dcode, presses OK, waits for the answer, prints the screen's texts and saves
 * a picture of the screen as target/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Launcher {

    /**
     * Walks the view tree depth first, skipping a hidden view with its whole subtree, and prints
     * every visible TextView subclass by its simple class name, so buttons and edit fields appear
     * too.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        Behind.server();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.codeInput.setText(System.getProperty("code", ""));
        activity.okButton.performClick();
        // An accepted code finishes the screen, while a refused or too-short one shows Retry; if
        // neither happens, await fails after ten seconds.
        Behind.await(() -> activity.isFinishing() || activity.retryButton.getVisibility() == View.VISIBLE);
        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/login.png");
    }
}
