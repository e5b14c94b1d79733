/*
 * Mutable holder for a folder's id, name, path, parent directory and song count; it has only the
 * default constructor, so each field stays zero or null until its setter is called.
 */
package com.gallatra.musicplayer.model;

public class Folder {
    private long id;
    private String name;
    private String path;
    private String parentDir;
    private int numOfSongs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentDir() {
        return parentDir;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }

    public int getNumOfSongs() {
        return numOfSongs;
    }

    public void setNumOfSongs(int numOfSongs) {
        this.numOfSongs = numOfSongs;
    }
}
