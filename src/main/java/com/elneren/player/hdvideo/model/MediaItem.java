/*
 * Holds a video's path, title, date text and size text. Path and title can change after a rename;
 * date and size are fixed when the item is built. Identity rests on the path alone, through equals
 * and hashCode, so lists and hash-based collections match items by file.
 */
package com.elneren.player.hdvideo.model;

import java.io.File;
import java.io.Serializable;

/**
 * One video of the media store. It is Serializable because the list goes to the player in a
 * Bundle. The date is "yyyy-MM-dd HH:mm:ss", so comparing it as text sorts by time.
 */
public class MediaItem implements Serializable {
    private String path;
    private String title;
    private final String date;
    private final String size;

    public MediaItem(String path, String title, String date, String size) {
        this.path = path;
        this.title = title;
        this.date = date;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The file's name, taken from the path, so it follows a rename.
     */
    public String getName() {
        // File.getName returns the part after the last separator, extension kept:
        // "/x/Movies/a.mp4" gives "a.mp4".
        return new File(path).getName();
    }

    public String getDate() {
        return date;
    }

    public String getSize() {
        return size;
    }

    /**
     * Two items are the same video when they have the same path, so a row of a reloaded list is
     * found in the list that goes to the player.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof MediaItem && path.equals(((MediaItem) other).path);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal items always share a hash.
        return path.hashCode();
    }
}
