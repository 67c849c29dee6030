/*
 * Stand-in for LibVLC's Media (see LibVLC.java): the URL that MediaPlayer opens; the options
 * only matter to the real engine.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    /** The player that was given this media keeps its own reference; nothing else is held. */
    public void release() {
    }
}
