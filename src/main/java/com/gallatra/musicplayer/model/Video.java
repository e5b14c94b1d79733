/*
 * Holds one video's id, title, path, duration and resolution; title and path can be changed
 * through their setters, while the id, duration and resolution stay as the constructor set them.
 */
package com.gallatra.musicplayer.model;

public class Video {
    private long id;
    private String title;
    private String path;
    private long duration;
    /** "WIDTHxHEIGHT", or null when unknown. */
    private String resolution;

    public Video(long id, String title, String path, long duration, String resolution) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }
}
