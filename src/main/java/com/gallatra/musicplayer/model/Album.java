/*
 * Holds one album's id, title, artist and track count, all set once in the constructor and only
 * read afterwards through getters.
 */
package com.gallatra.musicplayer.model;

public class Album {
    private long id;
    private String title;
    private String artist;
    private int numOfTracks;

    public Album(long id, String title, String artist, int numOfTracks) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.numOfTracks = numOfTracks;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getNumOfTracks() {
        return numOfTracks;
    }
}
