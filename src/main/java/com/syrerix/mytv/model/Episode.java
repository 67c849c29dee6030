/*
 * A playable episode with its season, number and stream URL, serialized inside its Serie.
 */
package com.syrerix.mytv.model;

import java.io.Serializable;

public class Episode implements Serializable {
    public int id;
    public String title;
    public String oTitle;
    public int episode;
    public int season;
    public String url;
}
