/*
 * Describes one audio track and decides how tracks sort and match. Ordering reads the static
 * sortBy and sortOrder fields, which every Song shares, so changing them changes how any later
 * sort of any song list orders. Equality and the hash use only the id.
 */
package com.gallatra.musicplayer.model;

import java.io.Serializable;

public class Song implements Comparable<Song>, Serializable {
    /** 0 = by title, 1 = by date added. */
    public static int sortBy = 0;
    /** 0 = ascending, 1 = descending. */
    public static int sortOrder = 0;

    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    private String path;
    private long duration;
    private long dateAdded;

    public Song(long id, String title, String artist, String album, long albumId, String path,
                long duration, long dateAdded) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.path = path;
        this.duration = duration;
        this.dateAdded = dateAdded;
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

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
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

    public long getDateAdded() {
        return dateAdded;
    }

    @Override
    public int compareTo(Song other) {
        // By title the comparison ignores case, and String.valueOf turns a null title into "null"
        // rather than failing. Descending negates the result: titles "a" and "b" give -1 ascending
        // and 1 descending, so "b" comes first.
        int result = sortBy == 1 ? Long.compare(dateAdded, other.dateAdded)
                : String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
        return sortOrder == 1 ? -result : result;
    }

    /** Songs are the same when their MediaStore ids are, so a list drops a reloaded copy. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        // The hash uses the id alone, matching equals, so hash-based sets and maps treat two
        // copies with one id as one song.
        return Long.hashCode(id);
    }
}
