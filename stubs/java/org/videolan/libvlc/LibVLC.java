/*
 * Stand-in for LibVLC, whose native engine can't run in this host. On a device the real
 * org.videolan.android:libvlc-all provides this class. It keeps only what PlayerFragment calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
    }

    public void release() {
    }
}
