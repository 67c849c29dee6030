/*
 * Saves the movies-per-line choice, where position 0 means 4 columns, so position 2 stores a span
 * count of 6.
 */
package com.syrerix.mytv;

import android.view.View;
import android.widget.AdapterView;

public final class MoviesSpinnerListener implements AdapterView.OnItemSelectedListener
{
    @Override
    public final void onNothingSelected( AdapterView<?> parent ) {}
    
    @Override
    public final void onItemSelected( AdapterView<?> parent, View view, int position, long id )
    {
        Global.spanCount = position + 4;
        Global.edGlobal.putInt( "spanCount", Global.spanCount );
        // commit writes synchronously.
        Global.edGlobal.commit();
    }
}
