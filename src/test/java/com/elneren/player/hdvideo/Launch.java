/*
 * Prints what the video list shows for a folder of real files. It scans the folder given by the
 * folder system property into the registered media-store provider, runs the launcher and builds
 * VideoActivity from the intent the launcher recorded. It then waits for the list's adapter and
 * prints the screen title and each row's title and details.
 */
package com.elneren.player.hdvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import mediastore.MediaStoreProvider;

/**
 * The start (README): does the phone's part. It fills the media-store stand-in from the folder
 * given as -Dfolder, opens the launcher, follows it to the screen it starts, lets the list load
 * and prints the title and each row as the list shows them. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        // -Dfolder must be set, because new File(null) throws NullPointerException.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").scan(new File(System.getProperty("folder")));
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records startActivity instead of launching it, so the recorded intent,
        // extras included, builds the list screen.
        Activity screen = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // Waits at most 500 rounds of 10 ms, about five seconds; each round runs what the main
        // looper has queued.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(screen.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.video_title)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.video_details)).getText());
        }
    }
}
