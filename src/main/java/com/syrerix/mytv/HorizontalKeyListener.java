/*
 * Consumes D-pad left and right keys so the view it is set on keeps focus; other keys pass
 * through.
 */
package com.syrerix.mytv;

import android.view.KeyEvent;
import android.view.View;

public final class HorizontalKeyListener implements View.OnKeyListener {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return true;
        }

        return false;
    }
}
