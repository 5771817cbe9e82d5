/*
 * Queries the media store's external video table and maps each row to a MediaItem, turning the
 * modification time into a formatted date and the byte count into a readable size. getAllVideos
 * passes no filter, getVideosInFolder passes a pair of LIKE patterns, and loadVideos refills a
 * caller's list in place.
 */
package com.elneren.player.hdvideo.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.elneren.player.hdvideo.model.MediaItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads the videos of the media store through the ContentResolver.
 */
public class VideoLoader {
    /**
     * query reads the columns by index 0 to 3, so this order must match its getString and getLong
     * calls.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE
    };
    private final Context context;

    public VideoLoader(Context context) {
        this.context = context;
    }

    public List<MediaItem> getAllVideos() {
        return query(null, null);
    }

    /**
     * The videos directly in the folder: the path starts with it, and no further "/" follows.
     */
    public List<MediaItem> getVideosInFolder(String path) {
        // With path "/r/Movies", "/r/Movies/a.mp4" matches only the first pattern, while
        // "/r/Movies/sub/c.mp4" matches both and is dropped. The path must not end in "/".
        return query(MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ?",
                new String[]{path + "/%", path + "/%/%"});
    }

    /**
     * Empties the list and fills it with every video.
     */
    public void loadVideos(List<MediaItem> list) {
        // Clearing and refilling the same object, rather than returning a new list, lets anything
        // that holds this list see the new rows.
        list.clear();
        list.addAll(getAllVideos());
    }

    private List<MediaItem> query(String selection, String[] selectionArgs) {
        List<MediaItem> items = new ArrayList<>();
        // A new SimpleDateFormat is made for each query, since the class is not thread-safe; it
        // uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, selectionArgs, MediaStore.Video.Media.DEFAULT_SORT_ORDER);
        // ContentResolver.query returns null when the provider cannot be reached, and the result
        // is then an empty list.
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                // DATE_MODIFIED is in seconds.
                items.add(new MediaItem(cursor.getString(0), cursor.getString(1),
                        dateFormat.format(new Date(cursor.getLong(2) * 1000L)),
                        Formatter.formatFileSize(context, cursor.getLong(3))));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
