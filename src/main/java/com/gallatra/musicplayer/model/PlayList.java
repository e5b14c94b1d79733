/*
 * Holds a playlist's id, title and song count; only the title can change after construction,
 * through setTitle.
 */
package com.gallatra.musicplayer.model;

public class PlayList {
    private long id;
    private String title;
    private int numOfSong;

    public PlayList(long id, String title, int numOfSong) {
        this.id = id;
        this.title = title;
        this.numOfSong = numOfSong;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumOfSong() {
        return numOfSong;
    }
}
