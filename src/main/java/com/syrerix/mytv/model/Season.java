package com.syrerix.mytv.model;

/**
 * An entry of the season filter; number 0 stands for all seasons.
 */
public class Season {
    public int number;
    /**
     * The text SeasonAdapter puts in the row.
     */
    public String title;
}
