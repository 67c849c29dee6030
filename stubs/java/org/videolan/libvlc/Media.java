/*
 * Stand-in for LibVLC's Media (see LibVLC.java): a URL with its options.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
    public final LibVLC libVLC;
    public final Uri uri;
    public final ArrayList<String> options = new ArrayList<>();
    public boolean hardwareDecoding;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardwareDecoding = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }
}
