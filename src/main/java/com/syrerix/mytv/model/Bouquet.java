package com.syrerix.mytv.model;

/**
 * A home screen entry; id is the TYPE that MenuActivity opens with.
 */
public class Bouquet {
    public final int id;
    public final String image;
    public final String title;

    /**
     * All three fields are final, so a bouquet never changes once built.
     */
    public Bouquet(int id, String image, String title) {
        this.id = id;
        this.image = image;
        this.title = title;
    }
}
