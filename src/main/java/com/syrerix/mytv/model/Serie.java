/*
 * A series with its details and its episodes, serializable so the episodes travel along with it.
 */
package com.syrerix.mytv.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Serie implements Serializable {
    public int id;
    public String title;
    public String image;
    public String background;
    /**
     * Empty rather than null by default, as in Movie.
     */
    public String year = "";
    public String date;
    public double rating;
    public String genre;
    public String cast;
    public String director;
    public String plot;
    /**
     * Final, so every Serie starts with an empty list that is never replaced.
     */
    public final ArrayList<Episode> episodes = new ArrayList<>();
}
