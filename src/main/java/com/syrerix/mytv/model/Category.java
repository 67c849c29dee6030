package com.syrerix.mytv.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A menu entry: a server category (id above 0), the favorites (id 0) or the latest items (id -1).
 * type is 1 for live, 2 for movies and 3 for series. It travels in intents, with what it holds.
 */
public class Category implements Serializable {
    public int id;
    public int type;
    public String title;
    public String image;
    /**
     * The lists are final and filled in place; serializing a category carries every nested
     * category, channel, movie and series along.
     */
    public final ArrayList<Category> categories = new ArrayList<>();
    public final ArrayList<Channel> channels = new ArrayList<>();
    public final ArrayList<Movie> movies = new ArrayList<>();
    public final ArrayList<Serie> series = new ArrayList<>();

    /**
     * Returns the first channel with a matching id, or null.
     */
    public Channel getChannelById(int id) {
        for (Channel channel : channels) {
            if (channel.id == id) {
                return channel;
            }
        }
        return null;
    }
}
