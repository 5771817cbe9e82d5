/*
 * Turns a File into a file-scheme Uri with Uri.fromFile, without going through any content
 * provider.
 */
package com.elneren.player.hdvideo.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UriHelper {

    /**
     * The URI that the player hands to MediaPlayer.setDataSource.
     */
    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }
}
