/*
 * Saves the chosen player as the spinner position itself, updating the shared value and writing it
 * synchronously with commit.
 */
package com.syrerix.mytv;

import android.view.View;
import android.widget.AdapterView;

public final class PlayerSpinnerListener implements AdapterView.OnItemSelectedListener
{
    @Override
    public final void onNothingSelected( AdapterView<?> parent ) {}
    
    @Override
    public final void onItemSelected( AdapterView<?> parent, View view, int position, long id )
    {
        Global.player = position;
        Global.edGlobal.putInt( "player", Global.player );
        Global.edGlobal.commit();
    }
}
