/*
 * Asks before logging out: a click builds an alert dialog whose Ok button hands off to
 * LogoutOkListener and whose Cancel button only dismisses it.
 */
package com.syrerix.mytv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class DisconnectClickListener implements View.OnClickListener
{
    public final SettingsActivity activity;
    
    public DisconnectClickListener( SettingsActivity settingsActivity )
    {
        this.activity = settingsActivity;
    }
    
    @Override
    public final void onClick( View v )
    {
        AlertDialog dialog = new AlertDialog.Builder( this.activity ).create();
        dialog.setMessage( "Êtes-vous sûr de vouloir vous déconnecter?" );
        // The Ok listener keeps this object so it can reach the settings activity after
        // confirmation.
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, "Ok", new LogoutOkListener( this ) );
        dialog.setButton( DialogInterface.BUTTON_NEGATIVE, "Cancel", new LogoutCancelListener() );
        dialog.show();
    }
}
