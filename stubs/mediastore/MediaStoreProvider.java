/*
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not provide:
 * one SQLite table of the video files found under a folder, answering the app's queries and
 * deletes with their selections and arguments as given. The launch and the tests register it
 * with Robolectric.setupContentProvider; the app's manifest does not.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "mkv", "3gp", "avi", "webm", "mov");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT,"
                + " date_modified INTEGER, _size INTEGER)");
        return true;
    }

    /**
     * Adds every video file under the folder, as the phone's media scanner would.
     */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            if (file.isDirectory()) {
                scan(file);
            } else if (dot > 0 && VIDEO_EXTENSIONS.contains(extension)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, name.substring(0, dot));
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                db.insert("files", null, values);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the uri, so every collection reads this one table, unlike the phone's store,
        // which answers per collection.
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, where the phone's store returns a MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Throws, where the phone's store adds a row and returns its uri.
        throw new UnsupportedOperationException("the app inserts nothing");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates nothing");
    }
}
