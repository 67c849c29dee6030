/*
 * Dismisses whatever dialog it is attached to and does nothing else; here it is the logout Cancel
 * button.
 */
package com.syrerix.mytv;

import android.content.DialogInterface;

public final class LogoutCancelListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick( DialogInterface dialog, int which ) { dialog.dismiss(); }
}
