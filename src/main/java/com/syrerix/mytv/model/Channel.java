package com.syrerix.mytv.model;

import java.io.Serializable;

/**
 * A live stream with its current and next programme; times are Unix seconds.
 */
public class Channel implements Serializable {
    public int id;
    public String title;
    public String url;
    public String image;
    /**
     * Null when unknown, as for favorites read back from the database; ChannelAdapter then shows
     * empty text.
     */
    public String current;
    public String desc_current;
    public long start_current;
    public long end_current;
    public String next;
    public String desc_next;
    public long start_next;
    public long end_next;
}
