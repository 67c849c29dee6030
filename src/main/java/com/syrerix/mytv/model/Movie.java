/*
 * A movie's details and stream URL, serializable so it can travel inside a Category; rating is a
 * double.
 */
package com.syrerix.mytv.model;

import java.io.Serializable;

public class Movie implements Serializable {
    public int id;
    public String title;
    public String oTitle;
    public String image;
    public String background;
    public String url;
    /**
     * Empty rather than null by default; FavoritesDatabase also turns a null stored year into
     * empty.
     */
    public String year = "";
    public String date;
    public double rating;
    public String genre;
    public String cast;
    public String director;
    public String plot;
    public String age;
}
