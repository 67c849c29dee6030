/*
 * Carries out a confirmed logout: it dismisses the dialog, clears the image disk cache on a new
 * thread, clears the shared preferences through the global editor, empties the three favourites
 * tables and then restarts at the login screen.
 */
package com.syrerix.mytv;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

public final class LogoutOkListener implements DialogInterface.OnClickListener
{
    public final DisconnectClickListener disconnectListener;
    
    public LogoutOkListener( DisconnectClickListener disconnectClickListener )
    {
        this.disconnectListener = disconnectClickListener;
    }
    
    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss();
        
        // The cache clearing runs in the background, so it may still be running when the login
        // screen opens.
        Thread thread = new Thread( new ClearDiskCacheTask( this ) );
        thread.start();
        
        Global.edGlobal.clear();
        Global.edGlobal.apply();
        
        SQLiteDatabase db = Global.db.database;
        // A null where clause deletes every row of the table.
        db.delete( "fav_channel", null, null );
        db.delete( "fav_movies", null, null );
        db.delete( "fav_series", null, null );
        
        DisconnectClickListener listener = this.disconnectListener;
        listener.activity.startActivity( new Intent( listener.activity.getApplicationContext(), LoginActivity.class ) );
        // finishAffinity closes the settings screen and the activities below it in the task, so
        // Back cannot return to the logged-out screens.
        listener.activity.finishAffinity();
    }
}
