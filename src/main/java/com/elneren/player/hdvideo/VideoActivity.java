/*
 * Shows a searchable, sortable list of videos from the media store, with a native ad strip above
 * it. onCreate reads the optional "path" and "name" extras, starts the ad request and runs
 * LoadTask, which fills videos on a worker thread and only then creates the adapter, so code that
 * touches the adapter either checks for null or runs from a row. A tap, or Play in the long-press
 * dialog, sends the whole videos list and the chosen index to VideoPlayerActivity; on API 23 and
 * later it first sends the user to the write-settings screen if that permission is missing. The
 * long-press dialog can also share the file through a FileProvider, delete it or rename it, and
 * delete and rename drop the old media-store row and ask the scanner to index the change. The menu
 * sorts videos in place, and the search view hands a filtered copy to the adapter.
 */
package com.elneren.player.hdvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.elneren.player.hdvideo.adapter.VideoAdapter2;
import com.elneren.player.hdvideo.model.MediaItem;
import com.elneren.player.hdvideo.util.VideoLoader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoActivity extends AppCompatActivity {

    /**
     * Starts empty and is filled only by DeleteTask's VideoLoader.loadVideos call; after that
     * task, videos is cut down to the items that equal one in this list.
     */
    private List<MediaItem> allVideos = new ArrayList<>();
    /**
     * Built by LoadTask and handed to the player with an index. A search shows only some of it,
     * so a row's position is the adapter's, and the row's item is looked up here by indexOf.
     */
    private List<MediaItem> videos = new ArrayList<>();
    private VideoAdapter2 adapter;
    private ListView listView;
    private Toolbar toolbar;
    /**
     * Taken from the intent's "path" and "name" extras in onCreate. If either is non-null,
     * LoadTask queries the folder at videoPath, and a non-null name also becomes the screen title.
     */
    String videoPath,videoName;

    /**
     * Created only when the ad request succeeds, so it stays null if no ad loads.
     */
    private NativeAdScrollView adView;
    private NativeAdsManager nativeAdsManager;
    private String placementId;
    /**
     * Set to this in onCreate before setupAds, which uses it as the context for the ad manager and
     * the ad view, so it must be assigned first.
     */
    Activity activity;

    //Ads
    protected void setupAds(){
        // Asks for a single native ad (the 1 passed to the manager) for the placement id in the
        // string resources. Nothing is shown until onAdsLoaded builds a HEIGHT_120 scroll view and
        // adds it to ad_container; onAdError ignores the failure, so the container stays empty.
        placementId = activity.getString(R.string.fb_native_placement_id);
        nativeAdsManager = new NativeAdsManager(activity,placementId,1);
        nativeAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError error) {
            }

            @Override
            public void onAdsLoaded() {
                adView = new NativeAdScrollView(activity,nativeAdsManager, NativeAdView.Type.HEIGHT_120);
                // Add the AdView to the ad container.
                LinearLayout adContainer = findViewById(R.id.ad_container);
                adContainer.addView(adView);
            }
        });


        // The listener is set before this call so that the load result reaches it.
        nativeAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);


    }

    /**
     * Passes allVideos to VideoLoader.loadVideos. On the UI thread, onPostExecute keeps the videos
     * that are still in the media store and hands them to the adapter's updateList.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, so the media-store query does not block the list screen.
            VideoLoader loader = new VideoLoader(VideoActivity.this);
            loader.loadVideos(allVideos);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // retainAll compares with equals and keeps the remaining items in their current order,
            // so a video that is no longer in the store drops out while the user's chosen sort
            // order stays.
            videos.retainAll(allVideos);
            adapter.updateList(videos);
            adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /**
     * Runs once, from onCreate. It replaces the videos reference with a new list rather than
     * filling the old one, and the adapter built in onPostExecute is the first to be given that
     * new list.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Load from media store
            if (videoPath!=null || videoName!=null) {
                // A path or a name extra selects the folder query, which always receives
                // videoPath; with neither extra, every video in the store is loaded.
                videos = new VideoLoader(VideoActivity.this).getVideosInFolder(videoPath);
            } else {
                videos = new VideoLoader(VideoActivity.this).getAllVideos();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // The adapter is first created here. Sorting and searching skip it until then; the
            // dialogs open from its rows, so they come after.
            adapter = new VideoAdapter2(VideoActivity.this, videos);
            listView.setAdapter(adapter);
            super.onPostExecute(result);
        }

    }
    /**
     * Removes a file's row from the external Files table of the media store by matching the _data
     * column against the file's canonical path, or against its absolute path when resolving the
     * canonical one throws IOException. It is static and needs only a ContentResolver.
     */
    public static void deleteMediaEntry(final ContentResolver resolver, final File fileToBeDeleted) {
        String canonicalPath;
        try {
            canonicalPath = fileToBeDeleted.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = fileToBeDeleted.getAbsolutePath();
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        int result = resolver.delete(uri
                , MediaStore.Files.FileColumns.DATA + "=?"
                , new String[]{ canonicalPath });

        // When nothing matched and the two paths differ, as with a path reached through a symbolic
        // link, the delete is tried again with the absolute path; ImageColumns.DATA names the same
        // _data column. When the two paths are equal, a retry would repeat the first query, so it
        // is skipped.
        if (result == 0) {
            final String selection = MediaStore.Images.ImageColumns.DATA + "=?";
            final String[] pathToBeDeleted = { fileToBeDeleted.getAbsolutePath() };
            if (!canonicalPath.equals(fileToBeDeleted.getAbsolutePath())) {
                resolver.delete(uri, selection, pathToBeDeleted);
            }

        }
    }

    /**
     * Sends ACTION_MEDIA_MOUNTED for the external storage root and returns true. When that storage
     * is emulated, it sends nothing and returns false. The rename handler calls it after moving a
     * file.
     */
    public static boolean notifyMediaMounted(Context context) {
        File file;
        if (Environment.isExternalStorageEmulated()) {
            return false;
        }
        file = Environment.getExternalStorageDirectory();
        Uri uri = Uri.parse("file://" + file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
        return true;
    }

    /**
     * Asks MediaScannerConnection to index one path; the null MIME-type array lets the scanner
     * infer the type from the file name. The completion callback is empty, so callers get no
     * signal when the scan ends.
     */
    public static void scanFile(Context ctx , String path) {
        MediaScannerConnection.scanFile(ctx, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }
    /**
     * Orders videos A to Z ignoring case, for example "apple", "Banana", "cherry". The list is
     * sorted in place, and the redraw happens only once the adapter exists, because the menu can
     * be used before LoadTask finishes.
     */
    private void sortByName() {
        Collections.sort(videos, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem o1, MediaItem o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        if (adapter != null) adapter.notifyDataSetChanged();
    }
    /**
     * Same as sortByName with the operands swapped, which gives Z to A.
     */
    private void sortByNameDescending() {
        Collections.sort(videos, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem o1, MediaItem o2) {
                return o2.getName().compareToIgnoreCase(o1.getName());
            }
        });
        if (adapter != null) adapter.notifyDataSetChanged();
    }
    /**
     * Sorts in place by getDate in ascending order using the values' natural compareTo, which for
     * text compares character by character. The menu_size item is the one that calls this.
     */
    private void sortByDate() {
        Collections.sort(videos, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem o1, MediaItem o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Deletes the file, removes its media-store row, broadcasts a scan request for its file URI,
     * then redraws the list. The result of File.delete is ignored, so the store cleanup and the
     * scan still run when the file has already been moved, which the rename handler depends on. It
     * uses the adapter without a null check and is called only from row dialogs.
     */
    public void deleteFile(Context context, String path)
    {
        File  file = new File(path);

        file.delete();
        deleteMediaEntry(context.getContentResolver(), file);
        Uri fileUri = Uri.fromFile(file);
        Intent fileDeleteIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,fileUri);

        sendBroadcast(fileDeleteIntent);
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the return from the write-settings screen, the only activity started for a result
     * here. Settings.System.canWrite needs API 23, hence the NewApi suppression, and that screen
     * is opened only on API 23 and later. A toast is the only reaction to a refusal; the user has
     * to tap the video again to play it.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(!Settings.System.canWrite(this))
        {
            Toast.makeText(this,"This permission is required.",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before the findViewById calls below and before the ad
        // callback looks up ad_container.
        setContentView(R.layout.activity_video);

        activity = this;
        setupAds();
        // Both extras are read before LoadTask starts, because its worker reads videoPath.
        videoName = getIntent().getStringExtra("name");
        videoPath = getIntent().getStringExtra("path");
        toolbar = findViewById(R.id.toolbarvideo);
        setSupportActionBar(toolbar);
        listView = findViewById(R.id.listview);
        listView.setSmoothScrollbarEnabled(true);
        if (videoName!=null) setTitle(videoName);
        // Clears MainActivity's static firstRun flag once this list is opened.
        MainActivity.firstRun=false;
        // The listeners below are attached right after this call; rows, and so clicks, exist only
        // once LoadTask has set the adapter.
        new LoadTask().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final MediaItem item = adapter.getItem(position);
                Intent intent;
                Bundle bundle;
                // Below API 23 there is no run-time write-settings permission, so the player opens
                // directly. From API 23 on, if the permission is missing, the Manage Write
                // Settings page for this package opens with request code 0 and the tap does
                // nothing more.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                     intent = new Intent(VideoActivity.this, VideoPlayerActivity.class);
                     bundle = new Bundle();
                } else {
                    if (!android.provider.Settings.System.canWrite(VideoActivity.this)) {
                        Toast.makeText(VideoActivity.this,"Permission is required",Toast.LENGTH_LONG).show();
                        Intent goToSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:"+getPackageName()));
                        startActivityForResult(goToSettings, 0);
                        return;
                    } else {
                        intent = new Intent(VideoActivity.this, VideoPlayerActivity.class);
                        bundle = new Bundle();
                    }
                }
                bundle.putInt("video_index", videos.indexOf(item));
                // The whole list goes to the player with the tapped item's index, and the player
                // indexes into it.
                bundle.putSerializable("video_list", (Serializable)videos);
                intent.putExtra("video_info", bundle);
                startActivity(intent);
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The menu dialog can't be closed by touching outside it.
                final Dialog dialog = new Dialog(VideoActivity.this);
                dialog.setContentView(R.layout.custom);
                dialog.setCanceledOnTouchOutside(false);
                TextView play = dialog.findViewById(R.id.play);
                TextView delete = dialog.findViewById(R.id.delete);
                TextView rename = dialog.findViewById(R.id.rename);
                TextView share=dialog.findViewById(R.id.share);
                // item and itemPath are captured once per long press. The rename handler later
                // changes the item's path, but itemPath keeps the old one, which rename needs as
                // its source.
                final MediaItem item = adapter.getItem(position);
                final String itemPath = item.getPath();

                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent;
                        Bundle bundle;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            intent = new Intent(VideoActivity.this, VideoPlayerActivity.class);
                            bundle = new Bundle();
                        } else {
                            if (!android.provider.Settings.System.canWrite(VideoActivity.this)) {
                                Toast.makeText(VideoActivity.this,"Permission is required",Toast.LENGTH_LONG).show();
                                Intent goToSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:"+getPackageName()));
                                startActivityForResult(goToSettings, 0);
                                // The menu is dismissed before going to settings, just as it is
                                // after a normal play.
                                dialog.dismiss();
                                return;
                            } else {
                                intent = new Intent(VideoActivity.this, VideoPlayerActivity.class);
                                bundle = new Bundle();
                            }
                        }
                        bundle.putInt("video_index", videos.indexOf(item));
                        bundle.putSerializable("video_list", (Serializable)videos);
                        intent.putExtra("video_info", bundle);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File videoFile = new File(itemPath);

                        // getUriForFile needs a declared provider with the authority packageName +
                        // ".provider" whose paths cover this file, and it throws
                        // IllegalArgumentException otherwise. The read-grant flag lets the chosen
                        // app open the content URI.
                        Uri uriToFile = FileProvider.getUriForFile(VideoActivity.this, getPackageName() + ".provider", videoFile);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Text");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
                        shareIntent.setType("video/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "send"));
                        dialog.dismiss();
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                        builder.setMessage("Are You Sure Delete This Video ???");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file and its store row go first. Then the row is removed
                                // from the adapter at the long-pressed position and the item is
                                // removed from videos. In this listener, dialog is the alert's own
                                // interface, so the dismiss below closes the alert, not the menu.
                                deleteFile(VideoActivity.this,itemPath);
                                adapter.removeItem(position);
                                videos.remove(item);
                                // Reloads once the row is gone from the media store.
                                new DeleteTask().execute();
                                Toast.makeText(VideoActivity.this, "Delete Video",
                                        Toast.LENGTH_SHORT).show();
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Closing the menu leaves the separate alert just shown on screen.
                        dialog.dismiss();

                    }
                });

                rename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_video, null);
                        builder.setView(dialogView);
                        dialog.setTitle("Rename");

                        final EditText text = dialogView.findViewById(R.id.titleEdit);

                        // If reading or applying the current title throws, for example when
                        // getTitle returns null and length() fails, the field is left as far as it
                        // got and the dialog still opens.
                        try
                        {
                            String title = item.getTitle();
                            text.setText(title);
                            text.setSelection(title.length());
                            text.setSelectAllOnFocus(true);

                        }
                        catch(Exception e)
                        {
                        }

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // An empty name shows a toast and returns; the alert still closes,
                                // because its positive button dismisses it after this handler.
                                String newFilename = text.getEditableText().toString();
                                if (TextUtils.isEmpty(newFilename))
                                {
                                    Toast.makeText(VideoActivity.this, "Empty!!!",Toast.LENGTH_LONG).show();
                                    return;
                                }
                                else
                                {
                                    File from = new File(itemPath);
                                    String filename = from.getName();
                                    // The extension is the text from the last dot. For
                                    // "clip.final.mp4" that is ".mp4". A name with no dot has none.
                                    String extension = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
                                    // The new path keeps the old folder and extension. For
                                    // example, /sdcard/Movies/clip.final.mp4 renamed to "holiday"
                                    // gives /sdcard/Movies/holiday.mp4.
                                    String newPath = from.getParent() + "/" + newFilename + extension;
                                    Log.d("OldFile", String.valueOf(from));
                                    Toast.makeText(VideoActivity.this,"Old : " + from,Toast.LENGTH_SHORT).show();
                                    File to = new File(newPath);
                                    Log.d("NewFile", String.valueOf(to));
                                    Toast.makeText(VideoActivity.this,"New : " + to,Toast.LENGTH_SHORT).show();
                                    // A name that is taken (the file's own included) is not
                                    // renamed over, and renameTo returns false when the move
                                    // fails. In those cases the item and the media store stay.
                                    if (!to.exists() && from.renameTo(to))
                                    {
                                        // The item is changed in place, so the list shows the new
                                        // title at once and a later play uses the new path.
                                        item.setTitle(newFilename);
                                        item.setPath(newPath);

                                        adapter.notifyDataSetChanged();
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(newPath))));
                                        // The old path is handled after the move. The file is
                                        // already gone, so deleteFile's delete does nothing while
                                        // its store cleanup and scan broadcast drop the old entry;
                                        // the mounted broadcast and scanFile then ask for further
                                        // passes.
                                        deleteFile(VideoActivity.this,itemPath);
                                        adapter.notifyDataSetChanged();
                                        notifyMediaMounted(VideoActivity.this);
                                        scanFile(VideoActivity.this,itemPath);
                                    }
                                }

                                // Runs after every rename attempt, whether it succeeded or not,
                                // but not after the empty-name return.
                                adapter.notifyDataSetChanged();
                            }
                        });


                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        dialog.dismiss();

                    }
                });
                dialog.show();

                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main1, menu);
        // The search view comes from the listsearch1 action item and starts collapsed to an icon;
        // the two ImageView lookups swap in the app's own search and close icons.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.listsearch1));
        searchView.setIconifiedByDefault(true);
        ((ImageView) searchView.findViewById(R.id.search_button)).setImageDrawable(ContextCompat.getDrawable(VideoActivity.this, R.drawable.ic_search_black_24dp));
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_close_black_24dp);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Matching is a case-insensitive substring search on getTitle, lower-cased with
                // the default locale. For example, "Cat" matches "My cat clip". An empty query
                // matches every item, which restores the full list.
                newText = newText.toLowerCase();
                final ArrayList<MediaItem> newList = new ArrayList<>();

                for (MediaItem video : videos) {
                    final String name = video.getTitle().toLowerCase();
                    if (name.contains(newText)) {
                        newList.add(video);

                    }
                }

                // Only the adapter gets the filtered copy. videos keeps every item, so sorting,
                // the indexOf lookup and the list sent to the player all still use the full set.
                if (adapter != null) adapter.setFilter(newList);

                return false;
            }


        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort id runs its sort and marks that menu item checked; any other id goes to the
        // superclass.
        switch (item.getItemId()) {

            case R.id.menu_name:
                sortByName();
                break;
            case R.id.menu_size:
                sortByDate();
                break;
            case R.id.menu_desc:
                sortByNameDescending();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        item.setCheckable(true);
        item.setChecked(true);
        return true;
    }
}
