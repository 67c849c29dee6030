/*
 * Gives the login screen back to the user one second after it starts: when time runs out it shows
 * the retry button, hides the progress bar and refocuses the code input.
 */
package com.syrerix.mytv;

import android.os.CountDownTimer;
import android.view.View;

public final class LoginCountdownTimer extends CountDownTimer
{
    public final LoginActivity.LoginScreen loginScreen;
    
    public LoginCountdownTimer( LoginActivity.LoginScreen loginScreen )
    {
        // Runs 1000 ms with 500 ms ticks, which onTick ignores.
        super( 1000, 500 );
        this.loginScreen = loginScreen;
    }
    
    @Override public final void onTick( long millisUntilFinished ) {}
    @Override
    public final void onFinish()
    {
        this.loginScreen.activity.retryButton.setVisibility( View.VISIBLE );
        this.loginScreen.activity.progressBar.setVisibility( View.GONE );
        this.loginScreen.activity.codeInput.requestFocus();
    }
}
