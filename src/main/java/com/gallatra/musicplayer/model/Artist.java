/*
 * Holds an artist's id, title and track count, fixed at construction and only read afterwards.
 */
package com.gallatra.musicplayer.model;

public class Artist {
    private long id;
    private String title;
    private int numOfTrack;

    public Artist(long id, String title, int numOfTrack) {
        this.id = id;
        this.title = title;
        this.numOfTrack = numOfTrack;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getNumOfTrack() {
        return numOfTrack;
    }
}
