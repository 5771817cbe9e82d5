/*
 * Copies the extras of the intent that opened the app onto an intent for VideoActivity, starts it
 * and finishes at once, so the launcher never stays on the back stack; with no extras the list
 * shows every video.
 */
package com.elneren.player.hdvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the video list, handing on its own extras (a "path" and "name" open one
 * folder), and closes.
 */
public class MainActivity extends Activity {
    public static boolean firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, VideoActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
