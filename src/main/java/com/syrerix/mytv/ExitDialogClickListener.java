/*
 * Handles a button in a dialog raised by the main activity's exit handler, either closing just the
 * dialog or finishing the main activity.
 */
package com.syrerix.mytv;

import android.app.AlertDialog;
import android.view.View;

public final class ExitDialogClickListener implements View.OnClickListener
{
    public final MainActivity.MainExitHandler mainExit;
    public final AlertDialog dialog;
    
    public ExitDialogClickListener( MainActivity.MainExitHandler mainExitHandler, AlertDialog dlg )
    {
        this.mainExit = mainExitHandler;
        this.dialog = dlg;
    }
    
    @Override
    public final void onClick( View v )
    {
        // A minimum code of 2 or less only dismisses the dialog; 3 or more finishes the activity
        // instead.
        if( this.mainExit.minimumCode <= 2 ) {
            dialog.dismiss();
        }
        else {
            this.mainExit.activity.finish();
        }
    }
}
