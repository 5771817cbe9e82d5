/*
 * Plays a video full screen, using a MediaPlayer that draws on a resizable surface and a
 * VideoControlView that drives it through the PlayerControl methods here. onCreate takes either a
 * "video_info" bundle holding a MediaItem list and an index, or a plain data URI. The player is
 * built in initPlayer only once the surface is created, is prepared synchronously, and is started
 * in onPrepared, which also picks the orientation from the video's shape. playNext and
 * playPrevious move through the list, and loadCurrentVideo reuses the existing player. The player
 * is paused when the surface goes away, resumed when it returns, and released on back,
 * stopPlayback or onDestroy, after which mediaPlayer is null.
 */
package com.elneren.player.hdvideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elneren.player.hdvideo.VideoPlayer.DisplaySize;
import com.elneren.player.hdvideo.VideoPlayer.ResizeSurfaceView;
import com.elneren.player.hdvideo.VideoPlayer.VideoControlView;
import com.elneren.player.hdvideo.model.MediaItem;
import com.elneren.player.hdvideo.util.UriHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, VideoControlView.PlayerControl {

    /**
     * These fields are static, so other classes can see them and they outlive this screen. They
     * are set from the list in onCreate and loadCurrentVideo, and are left unchanged when the
     * screen opens with a URI.
     */
    public static String currentPath;
    public static String currentTitle;
    public static String currentDate;
    public static String currentSize;
    ResizeSurfaceView surfaceView;
    /**
     * Null until initPlayer runs and again after releasePlayer, which is why each control method
     * checks it.
     */
    MediaPlayer mediaPlayer;

    /**
     * Set by onCompletion and cleared by start and onPrepared. isCompleted reports it.
     */
    private boolean completed;
    VideoControlView controller;

    private int currentIndex;
    private Uri videoUri;

    /**
     * Zero until onPrepared stores the video's size; the resize calls wait until both values are
     * positive.
     */
    private int videoHeight;
    private int videoWidth;

    /**
     * The mode passed to the surface's resize. setAspectRatio replaces it and
     * onConfigurationChanged applies it again.
     */
    private String fitMode = "Fit Screen";
    /**
     * Stays empty when the screen opens from a URI, so playNext and playPrevious do nothing then.
     */
    private List<MediaItem> playlist = new ArrayList<>();
    private View container;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_player);

        Bundle bundle = getIntent().getBundleExtra("video_info");
        if (bundle != null) {
            playlist = (List<MediaItem>) bundle.getSerializable("video_list");
            currentIndex = bundle.getInt("video_index");
            // The index comes from the caller and is used as given.
            currentPath = playlist.get(currentIndex).getPath();
            currentTitle = playlist.get(currentIndex).getTitle();
            currentDate = playlist.get(currentIndex).getDate();
            currentSize = playlist.get(currentIndex).getSize();
            if (currentPath == null||currentPath.isEmpty()){
                // finish only schedules closing, so the rest of onCreate still runs while videoUri
                // stays null.
                finish();
            }else {
                videoUri = UriHelper.getUriForFile(this, new File(currentPath));
            }

        } else {
            // Without the bundle, the intent's own data URI is played and the static current
            // fields are not touched.
            videoUri = getIntent().getData();
        }
        surfaceView = findViewById(R.id.videoSurface);
        container = findViewById(R.id.video_container);

        loadingView = findViewById(R.id.loading);
        // Playback can't start before the surface exists, so the player is created from
        // surfaceCreated, not here.
        surfaceView.getHolder().addCallback(this);

        //touch container to show or hide controller
        container.setOnClickListener(new TapListener());

    }

    /**
     * Creates the player and the on-screen controller, then loads videoUri. prepare blocks the
     * calling thread until the media is ready, and an IOException from it is only logged.
     */
    private void initPlayer(){
        surfaceView.getHolder().addCallback(this);
        mediaPlayer= new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // The controller gets this activity as its PlayerControl and is attached to
        // videoSurfaceContainer with the brightness, volume and seek gestures turned on.
        controller = new VideoControlView.ControlViewBuilder(this, this)
                .setTitle(currentTitle)
                .setSurfaceView(surfaceView)
                .setBrightnessEnabled(true)
                .setVolumeEnabled(true)
                .setSeekEnabled(true)
                .attachTo(findViewById(R.id.videoSurfaceContainer));

        // A video that can't be opened is logged, and stopPlayback releases the player (so prepare
        // is skipped below) and closes the screen.
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, videoUri);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopPlayback();
        } catch (SecurityException e) {
            e.printStackTrace();
            stopPlayback();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            stopPlayback();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
        }

        if(mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceView.getHolder());

            try {
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the static fields and the URI for currentIndex and changes the title on the
     * existing controller, so initPlayer must have run first. A live player is reset to idle
     * first, because setDataSource is allowed only from that state, then loaded and prepared
     * again.
     */
    private void loadCurrentVideo() {

        currentPath = playlist.get(currentIndex).getPath();
        currentTitle = playlist.get(currentIndex).getTitle();
        currentDate = playlist.get(currentIndex).getDate();
        currentSize = playlist.get(currentIndex).getSize();
        videoUri = UriHelper.getUriForFile(this, new File(currentPath));

        controller.setVideoTitle(currentTitle);
        if(mediaPlayer == null) {
            initPlayer();

        } else {
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(this, videoUri);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets and then releases the player, and sets the field to null so every later call sees no
     * player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void stopPlayback() {
        releasePlayer();
        finish();
    }

    @Override
    public void seekTo(int position) {
        if(mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Fits the video into the full screen size in pixels using the chosen mode.
     */
    @Override
    public void setAspectRatio(String ratio) {
        fitMode = ratio;
        surfaceView.resize(DisplaySize.getScreenWidth(this, "pixel"), DisplaySize.getScreenHeight(this, "pixel"), videoWidth, videoHeight, fitMode);
    }

    /**
     * Always reports that nothing is buffered.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if(mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            completed = false;
        }
    }

    @Override
    public void zoom(String flag) {
        // Each pinch step scales the surface by a tenth, keeping its shape.
        float step = "z_in".equals(flag) ? 1.1f : 0.9f;
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        // For example, a 1000 by 500 surface becomes 1100 by 550 with "z_in" and 900 by 450 with
        // any other flag. The current size is passed as the video size with "Stretch".
        surfaceView.resize(Math.round(width * step), Math.round(height * step), width, height, "Stretch");
    }

    /**
     * While the controller is locked, or after it has been cleared, back is ignored. Otherwise the
     * player is stopped and released, and both fields are set to null before the screen finishes.
     */
    @Override
    public void onBackPressed() {
        if(controller != null && !controller.isLocked()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            controller = null;
            super.onBackPressed();
        }
    }

    /**
     * Marks the end for isCompleted and resets the controller's progress; the next video is not
     * started.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        completed = true;
        controller.resetProgress();
    }

    /**
     * Refits the video to the new screen size once its dimensions are known.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(videoWidth > 0 && videoHeight > 0) {
            surfaceView.resize(DisplaySize.getScreenWidth(this, "pixel"), DisplaySize.getScreenHeight(this, "pixel"), videoWidth, videoHeight, fitMode);
        }
    }

    /**
     * Runs once the player is prepared. A video wider than it is tall asks for landscape and any
     * other shape asks for portrait: 1920 by 1080 gives landscape, while 1080 by 1920 or a square
     * gives portrait. Playback then starts and the controller's play/pause icon is refreshed.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        loadingView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        completed = false;
        videoHeight = player.getVideoHeight();
        videoWidth = player.getVideoWidth();
        if(videoWidth > videoHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mediaPlayer.start();

        controller.updatePlayPauseIcon();
    }

    /**
     * Acts only after onPrepared has stored a size. It always fits with "Fit Screen" against the
     * container's size, ignoring fitMode, and reads the new size back from the player rather than
     * from the arguments.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        if(videoHeight > 0 && videoWidth > 0) {
            surfaceView.resize(container.getWidth(), container.getHeight(), mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), "Fit Screen");
            surfaceView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /**
     * On first creation this builds the player. When the surface comes back after a pause, the
     * existing player is given the new holder and resumed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        if(mediaPlayer == null) {
            initPlayer();
        } else {
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The controller is null after onBackPressed, so the player is released. Otherwise it is
        // only paused so surfaceCreated can resume it, and onDestroy releases it.
        if(controller == null) {
            releasePlayer();
        } else  {
           if(mediaPlayer != null) mediaPlayer.pause();
        }
    }

    /**
     * A screen that closes without the back key, or that the system reclaims, frees its player.
     */
    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Goes by the requested orientation, not the screen's: any request other than portrait,
     * including no request yet, switches to portrait.
     */
    @Override
    public void toggleOrientation() {
       setRequestedOrientation(isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Wraps from the last item to the first; with three videos, index 2 goes to 0.
     */
    public void playNext() {
        if (playlist.size() == 0) {
          return;
        }

        currentIndex = (currentIndex + 1) < playlist.size() &&  playlist.size() != 0 ? currentIndex + 1 : 0;
        loadCurrentVideo();
    }

    /**
     * Does not wrap: at index 0 it stays at 0 and reloads the same video.
     */
    public void playPrevious() {
        if (playlist.size() == 0) {
            return;
        }

        currentIndex = (currentIndex - 1) >= 0 ? currentIndex - 1 : 0;
        loadCurrentVideo();
    }

    /**
     * Reads the requested orientation, which onPrepared and toggleOrientation set.
     */
    public boolean isPortrait() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    class TapListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            controller.toggleControlsVisibility();
        }
    }


}
