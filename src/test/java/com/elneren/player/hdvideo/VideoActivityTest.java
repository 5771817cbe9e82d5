/*
 * Drives the video list screen through Robolectric. Each test starts from a temporary folder
 * scanned into the media-store provider, with a.mp4 and b.mp4 in Movies, c.mp4 in Movies/sub and
 * D.mp4 in Camera. The write-settings app op stays refused until a test allows it. Every test
 * opens the app through MainActivity and waits for the asynchronous load. It then taps rows, picks
 * long-press options, types searches or chooses sort items, and checks the rows, toasts, files,
 * store rows and started intents.
 */
package com.elneren.player.hdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elneren.player.hdvideo.model.MediaItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    /**
     * The Movies folder; its path and name open the list on that folder only.
     */
    private File movies;

    /** The phone: a folder of two videos (b older than a), a subfolder and another folder. */
    @Before
    public void mediaStore() throws Exception {
        movies = root.newFolder("Movies");
        // Modification times are in seconds, 1000 to 4000, so the date order is b, a, c, D.
        video(new File(movies, "b.mp4"), 1000);
        video(new File(movies, "a.mp4"), 2000);
        // newFolder("Movies", "sub") adds sub inside the existing Movies folder, which puts one
        // video a level too deep for the Movies list.
        video(new File(root.newFolder("Movies", "sub"), "c.mp4"), 3000);
        video(new File(root.newFolder("Camera"), "D.mp4"), 4000);
        // The provider is registered under MediaStore.AUTHORITY, so the app's queries on the
        // external video table reach it. scan walks the whole root, so all four files become rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).scan(root.getRoot());
        // Writing settings starts out refused, so a tap first asks for the permission; the tests
        // that play allow it before opening.
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    private static void video(File file, long modified) throws Exception {
        // The asserts make the setup fail at once if a file cannot be made or dated.
        // setLastModified takes milliseconds, hence the factor of 1000.
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(modified * 1000));
    }

    /** Whether the user has let the app change system settings (not at first). */
    private static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // The op is set for this process's uid and the app's package, the pair the app is checked
        // under.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Opens the app from the launcher with these extras and waits for the list to load. */
    private static VideoActivity open(String... pathAndName) throws InterruptedException {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // pathAndName is either empty or a path followed by a name; a single element would throw
        // ArrayIndexOutOfBoundsException.
        if (pathAndName.length > 0) {
            start.putExtra("path", pathAndName[0]).putExtra("name", pathAndName[1]);
        }
        // setup runs create, start and resume. MainActivity's startActivity is only recorded, so
        // the next line builds VideoActivity from that intent.
        Activity launcher = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            background();
        }
        return activity;
    }

    /** Lets an AsyncTask's background part end, and its onPostExecute run. */
    private static void background() throws InterruptedException {
        Thread.sleep(10);
        // The sleep gives the background thread time, and idle runs what that thread posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(VideoActivity activity) {
        ListView list = activity.findViewById(R.id.listview);
        List<String> titles = new ArrayList<>();
        // A null convertView inflates a fresh row each time; only the title text is collected.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.video_title)).getText().toString());
        }
        return titles;
    }

    private static void tap(VideoActivity activity, int row) {
        ListView list = activity.findViewById(R.id.listview);
        // The clicked view is null, and the position and id are both the row, which matches the
        // adapter's ids.
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks one of the options. */
    private static void option(VideoActivity activity, int row, int id) {
        ListView list = activity.findViewById(R.id.listview);
        // The long-press listener is called directly, and the option is clicked in the latest
        // dialog, the one it opened.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(VideoActivity activity, String text) {
        // setQuery with submit set to false only changes the text, so filtering must follow text
        // changes rather than a submit.
        Toolbar toolbar = activity.findViewById(R.id.toolbarvideo);
        ((SearchView) toolbar.getMenu().findItem(R.id.listsearch1).getActionView()).setQuery(text, false);
    }

    private static int storeRows() {
        // Counts the video table itself, apart from whatever the screen shows.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static void assertPlayerStartedAt(VideoActivity activity, String path) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The player intent carries a "video_info" bundle holding the whole list and an index; the
        // element at that index must have the expected path.
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        Bundle info = started.getBundleExtra("video_info");
        List<MediaItem> list = (List<MediaItem>) info.getSerializable("video_list");
        assertEquals(path, list.get(info.getInt("video_index")).getPath());
    }

    @Test
    public void listsEveryVideoOfTheDevice() throws Exception {
        assertEquals(4, rows(open()).size());
    }

    @Test
    public void listsTheVideosDirectlyInAFolder() throws Exception {
        VideoActivity activity = open(movies.getPath(), "Movies");
        assertEquals("Movies", activity.getTitle().toString());
        // Only a and b are listed: c lies one folder deeper, and D is in Camera.
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).containsAll(Arrays.asList("a", "b")));
    }

    @Test
    public void tapAsksForWriteSettingsFirst() throws Exception {
        VideoActivity activity = open();
        tap(activity, 0);
        // With no permission yet, the tap shows a toast and opens the system screen for this
        // package's write-settings permission.
        assertEquals("Permission is required", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }

    @Test
    public void tapPlaysTheWholeListFromTheTappedRow() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        VideoActivity activity = open(movies.getPath(), "Movies");
        tap(activity, 1);
        // Each title here is the file name without ".mp4", so the tapped row's title leads back to
        // its file.
        assertPlayerStartedAt(activity, new File(movies, rows(activity).get(1) + ".mp4").getPath());
        search(activity, "b");
        // After the search for "b", row 0 is b, and the player must start at b, so the tapped
        // position is read in the list as shown.
        tap(activity, 0);
        assertPlayerStartedAt(activity, new File(movies, "b.mp4").getPath());
    }

    @Test
    public void backFromSettingsWithoutThePermissionSaysItIsRequired() throws Exception {
        VideoActivity activity = open();
        tap(activity, 0);
        // The settings screen returns RESULT_CANCELED while the op is still refused, which brings
        // a second, different toast.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This permission is required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionPlay() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        VideoActivity activity = open(movies.getPath(), "Movies");
        option(activity, 0, R.id.play);
        assertPlayerStartedAt(activity, new File(movies, rows(activity).get(0) + ".mp4").getPath());
    }

    @Test
    public void optionShare() throws Exception {
        // Sharing needs no write-settings permission; this test never grants it.
        VideoActivity activity = open(movies.getPath(), "Movies");
        option(activity, 0, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        // The shared stream is a content URI that the resolver can open.
        assertNotNull(activity.getContentResolver().openInputStream(stream));
    }

    @Test
    public void optionDeleteAfterASearchDeletesTheMatchAndKeepsTheFolder() throws Exception {
        VideoActivity activity = open(movies.getPath(), "Movies");
        // The upper-case "B" finds b, so matching ignores case.
        search(activity, "B");
        assertEquals(Arrays.asList("b"), rows(activity));
        option(activity, 0, R.id.delete);
        // Deleting asks for confirmation first, and the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete runs in the background, so the wait lasts until the list has rows again.
        for (int i = 0; i < 500 && rows(activity).isEmpty(); i++) {
            background();
        }
        assertFalse(new File(movies, "b.mp4").exists());
        assertTrue(new File(movies, "a.mp4").exists());
        // Four store rows less the deleted one. The list shows a, so after the delete the whole
        // folder is back rather than the search result.
        assertEquals(3, storeRows());
        assertEquals(Arrays.asList("a"), rows(activity));
    }

    @Test
    public void optionRenameKeepsTheExtensionAndRefusesAnEmptyName() throws Exception {
        VideoActivity activity = open(movies.getPath(), "Movies");
        String old = rows(activity).get(0);
        rename(activity, "");
        assertEquals("Empty!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(movies, old + ".mp4").exists());
        // Its own name, or another video's, renames nothing.
        rename(activity, old);
        // Picks whichever of a and b is not row 0, so the new name clashes with an existing file.
        rename(activity, old.equals("a") ? "b" : "a");
        assertTrue(new File(movies, "a.mp4").exists());
        assertTrue(new File(movies, "b.mp4").exists());
        assertEquals(old, rows(activity).get(0));
        // Only the base name is typed; the file keeps ".mp4", and the row shows the new title.
        rename(activity, "trip");
        assertFalse(new File(movies, old + ".mp4").exists());
        assertTrue(new File(movies, "trip.mp4").exists());
        assertEquals("trip", rows(activity).get(0));
    }

    private static void rename(VideoActivity activity, String name) {
        option(activity, 0, R.id.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.titleEdit)).setText(name);
        // The dialog's EditText is filled before its positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchMatchesTitlesIgnoringCase() throws Exception {
        VideoActivity activity = open();
        search(activity, "d");
        // The lower-case "d" finds "D", and an empty query brings back all four.
        assertEquals(Arrays.asList("D"), rows(activity));
        search(activity, "");
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void sortsByNameDateAndNameDescending() throws Exception {
        VideoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_name);
        // By name, ignoring case, so D comes after c.
        assertEquals(Arrays.asList("a", "b", "c", "D"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_size);
        // All four files are empty, so their sizes tie; b, a, c, D is the order of their times,
        // 1000, 2000, 3000 and 4000 s.
        assertEquals(Arrays.asList("b", "a", "c", "D"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_desc);
        // Names from last to first.
        assertEquals(Arrays.asList("D", "c", "b", "a"), rows(activity));
    }

    @Test
    public void adGoesIntoItsContainer() throws Exception {
        // The ad container ends up with exactly one child view.
        assertEquals(1, ((android.view.ViewGroup) open().findViewById(R.id.ad_container)).getChildCount());
    }
}
