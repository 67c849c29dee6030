/*
 * Clears Glide's on-disk image cache for the settings activity reached through the logout
 * listener; it is a Runnable because Glide only allows disk clearing off the main thread.
 */
package com.syrerix.mytv;

import com.bumptech.glide.Glide;

public final class ClearDiskCacheTask implements Runnable
{
    public final LogoutOkListener logoutListener;
    
    public ClearDiskCacheTask( LogoutOkListener logoutOkListener )
    {
        this.logoutListener = logoutOkListener;
    }
    
    @Override
    public final void run()
    {
        Glide.get( this.logoutListener.disconnectListener.activity ).clearDiskCache();
    }
}
