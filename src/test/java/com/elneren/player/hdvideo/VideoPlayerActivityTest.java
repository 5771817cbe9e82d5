/*
 * Drives VideoPlayerActivity with Robolectric's MediaPlayer shadow. phone() sets the screen
 * brightness to 128, makes three empty files registered as 10-second media, and has every new
 * player report a 1920x1080 video. play() starts the activity with the bundle the list sends.
 * surface() then fires the SurfaceHolder callbacks by hand, because no real surface exists, and
 * advances the main looper so preparing and starting happen. Tests press controls, feed touch
 * events to the controller, advance the clock, and check playback, views, volume, brightness,
 * dialogs and settings.
 */
package com.elneren.player.hdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elneren.player.hdvideo.model.MediaItem;
import com.elneren.player.hdvideo.VideoPlayer.VideoControlView;
import com.elneren.player.hdvideo.util.TimeUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled in phone() and sent whole to the player; a test may append to it before calling
     * play().
     */
    private final ArrayList<MediaItem> list = new ArrayList<>();
    /**
     * Kept so tests can drive the lifecycle further, through a configuration change or pause, stop
     * and destroy.
     */
    private ActivityController<VideoPlayerActivity> screen;

    /** The phone: a brightness setting, three videos and their decoder. */
    @Before
    public void phone() throws Exception {
        // 128 out of 255 is about 0.502, the starting point of the brightness gesture.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        for (String name : new String[]{"one", "two", "three"}) {
            File file = folder.newFile(name + ".mp4");
            list.add(new MediaItem(file.getAbsolutePath(), name, "2026-01-01 10:00:00", "1.00 MB"));
            // The key is built from the same file Uri the app plays. MediaInfo(10000, 0) means a
            // 10000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // The phone's decoder: a 1920x1080 video, and a duration of 0 while no source is set (the
        // controls ask before setDataSource; Robolectric's player would throw there).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "mediaInfo", new ShadowMediaPlayer.MediaInfo(0, 0));
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
        });
    }

    /** Starts the player as the list does, and gives it its surface. */
    private VideoPlayerActivity play(int index) {
        // These keys must match the list's: video_info, video_index and video_list. ArrayList is
        // Serializable, and so are its MediaItems.
        Bundle bundle = new Bundle();
        bundle.putInt("video_index", index);
        bundle.putSerializable("video_list", list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("video_info", bundle);
        screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        return surface(screen.get(), true);
    }

    private static VideoPlayerActivity surface(VideoPlayerActivity activity, boolean created) {
        SurfaceHolder holder = activity.surfaceView.getHolder();
        // The callbacks are copied first, so a callback that adds or removes one does not disturb
        // the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks())) {
            if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
        // 400 ms of main-looper time lets posted work, such as prepare, start and the control
        // animations, run.
        idle(Duration.ofMillis(400));
        return activity;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(VideoPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(VideoPlayerActivity activity, int id) {
        // Compares resource ids, so a test can check which drawable the button shows.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(VideoPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(Duration.ofMillis(400));
    }

    /** A finger (or two, 100 px apart) from one point to another on the controls. */
    private static void touch(VideoPlayerActivity activity, int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        // Pointer i gets id i and sits 100 px to the right of the first pointer; all pointers
        // share y.
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 100 * i;
            coords[i].y = y;
        }
        // The event goes straight to the controller, outside the activity's view tree. The fixed
        // arguments are meta state, button state, precisions of 1, device, edge flags, source and
        // flags.
        activity.controller.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void drag(VideoPlayerActivity activity, float fromX, float fromY, float toX, float toY) {
        touch(activity, MotionEvent.ACTION_DOWN, 1, fromX, fromY);
        // No ACTION_UP follows, so the gesture stays open and later MOVEs continue it.
        touch(activity, MotionEvent.ACTION_MOVE, 1, toX, toY);
    }

    private static void pinch(VideoPlayerActivity activity) {
        // POINTER_DOWN with index 1 in the pointer-index bits means a second finger lands, with
        // the fingers at x 50 and 150 and y 200.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50, 200);
    }

    @Test
    public void playsTheTappedEntryOfTheList() {
        VideoPlayerActivity activity = play(1);
        // Index 1 of one, two, three is "two". The loading view is gone once the video plays, and
        // the player asks for landscape.
        assertTrue(activity.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("two", text(activity, R.id.top_title));
    }

    @Test
    public void playsASingleVideoGivenAsData() {
        // An ACTION_VIEW intent with data plays that single file without the list bundle; its
        // duration is the registered 10000 ms.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(list.get(2).getPath())), "video/*");
        VideoPlayerActivity activity = surface(Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get(), true);
        assertTrue(activity.isPlaying());
        assertEquals(10000, activity.getDuration());
    }

    @Test
    public void playPauseButtonPausesAndResumes() {
        VideoPlayerActivity activity = play(0);
        assertEquals(R.drawable.ic_pause, icon(activity, R.id.bottom_pause));
        // Each press toggles playback and swaps the icon between pause and play.
        click(activity, R.id.bottom_pause);
        assertFalse(activity.isPlaying());
        assertEquals(R.drawable.ic_play, icon(activity, R.id.bottom_pause));
        click(activity, R.id.bottom_pause);
        assertTrue(activity.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(activity, R.id.bottom_pause));
    }

    @Test
    public void seekBarSeeksAndFollowsPlayback() {
        VideoPlayerActivity activity = play(0);
        SeekBar bar = activity.findViewById(R.id.bottom_seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // Progress 500 seeks to 5000 ms, so the bar counts 10 ms per step over the 10000 ms video,
        // and the label shows 00:05.
        listener.onProgressChanged(bar, 500, true);
        idle(Duration.ZERO);
        assertEquals(5000, activity.getCurrentPosition());
        assertEquals("00:05", text(activity, R.id.bottom_time_current));
        listener.onStopTrackingTouch(bar);
        // Playback resumes on release. After 2500 ms the position is near 7500 ms, progress is at
        // least 700, and the label reads "00:07" because seconds are truncated; the total reads
        // 00:10.
        idle(Duration.ofMillis(2500));
        assertTrue(bar.getProgress() >= 700);
        assertEquals("00:07", text(activity, R.id.bottom_time_current));
        assertEquals("00:10", text(activity, R.id.bottom_time));
    }

    @Test
    public void nextWrapsAndPreviousStopsAtTheFirst() {
        VideoPlayerActivity activity = play(2);
        // From "three", next wraps to "one"; previous at the first entry stays there; next then
        // goes to "two".
        click(activity, R.id.bottom_next);
        assertEquals("one", text(activity, R.id.top_title));
        assertTrue(activity.isPlaying());
        click(activity, R.id.bottom_previous);
        assertEquals("one", text(activity, R.id.top_title));
        click(activity, R.id.bottom_next);
        assertEquals("two", text(activity, R.id.top_title));
    }

    @Test
    public void lockBlocksTheOtherControlsSeekZoomAndBack() {
        VideoPlayerActivity activity = play(0);
        // Once locked, the pause button and the header go INVISIBLE while the lock button stays
        // visible.
        click(activity, R.id.bottom_lock);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_pause).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_head).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_lock).getVisibility());
        int position = activity.getCurrentPosition();
        // Unlocked, this sideways drag would seek; locked, the position stays.
        drag(activity, 100, 300, 200, 300);
        assertEquals(position, activity.getCurrentPosition());
        pinch(activity);
        // The width stays at its layout value WRAP_CONTENT, so the pinch zoomed nothing.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, activity.surfaceView.getLayoutParams().width);
        activity.onBackPressed();
        // Back does nothing while the screen is locked.
        assertFalse(activity.isFinishing());
        click(activity, R.id.bottom_lock);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_head).getVisibility());
    }

    @Test
    public void rotateButtonToggles() {
        VideoPlayerActivity activity = play(0);
        click(activity, R.id.ib_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(activity, R.id.ib_rotation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The phone turns: the 1920x1080 video fits the 470x320 screen in its own shape.
        RuntimeEnvironment.setQualifiers("+land");
        // "+land" turns the 320x470 screen into 470x320. min(470/1920, 320/1080) = 0.2448 gives
        // 470 by 1080 × 0.2448 = 264.4, rounded to 264.
        screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        ViewGroup.LayoutParams size = activity.surfaceView.getLayoutParams();
        assertEquals("470x264", size.width + "x" + size.height);
    }

    @Test
    public void screenButtonCyclesTheModesAndResizes() {
        VideoPlayerActivity activity = play(0);
        // A 1920x1080 video on the 320x470 screen.
        String[] modes = {"Crop 836x470", "Stretch 320x470", "100% 1920x1080", "Fit Screen 320x180", "Crop 836x470"};
        for (String mode : modes) {
            activity.findViewById(R.id.screens).performClick();
            ViewGroup.LayoutParams size = activity.surfaceView.getLayoutParams();
            assertEquals(mode, text(activity, R.id.tv_info) + " " + size.width + "x" + size.height);
        }
        // The mode label hides after a second.
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_info).getVisibility());
    }

    @Test
    public void backButtonAndBackKeyStopAndClose() {
        VideoPlayerActivity activity = play(0);
        // The top back arrow and the back key both stop playback and finish.
        activity.findViewById(R.id.top_back).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(activity.isPlaying());
        activity = play(0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(activity.isPlaying());
    }

    @Test
    public void tapTogglesTheControlsAndTheyHideAfterSixSeconds() {
        VideoPlayerActivity activity = play(0);
        assertTrue(activity.controller.isControlsVisible());
        // The controls show at start and hide after six idle seconds; one tap on the container
        // shows them, and a second hides them.
        idle(Duration.ofSeconds(6));
        assertFalse(activity.controller.isControlsVisible());
        click(activity, R.id.video_container);
        assertTrue(activity.controller.isControlsVisible());
        click(activity, R.id.video_container);
        assertFalse(activity.controller.isControlsVisible());
    }

    @Test
    public void gesturesChangeVolumeBrightnessPositionAndZoom() {
        VideoPlayerActivity activity = play(0);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // x 300 lies on the right side of the 320 px screen. A 150 px upward drag there raises the
        // music volume, and the label shows the new level as a number.
        drag(activity, 300, 300, 300, 150);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        assertEquals(String.valueOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)), text(activity, R.id.tv_volume_brightness));
        // The volume swipe turns sideways: it does not seek.
        touch(activity, MotionEvent.ACTION_MOVE, 1, 100, 250);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_info).getVisibility());
        drag(activity, 20, 350, 20, 50);
        // A finger held still does not go on brightening.
        touch(activity, MotionEvent.ACTION_MOVE, 1, 20, 50);
        // The 300 px upward drag on the left adds 300 / 470 / 15 ≈ 0.0426 to 128 / 255 ≈ 0.502,
        // about 0.545, shown as "54%".
        assertEquals(128f / 255 + 300f / 470 / 15, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("54%", text(activity, R.id.tv_volume_brightness));
        // Lifting the finger ends the brightness gesture before the next one starts.
        touch(activity, MotionEvent.ACTION_UP, 1, 20, 50);
        activity.seekTo(2000);
        idle(Duration.ZERO);
        // A few pixels sideways do not seek; past 60 px they do.
        drag(activity, 100, 300, 130, 300);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_info).getVisibility());
        // The finger is now 100 px from where it went down. The position moves from 2000 to 2800
        // ms, which the label shows as "00:02 / 00:10", since 2800 ms truncates to 2 s.
        touch(activity, MotionEvent.ACTION_MOVE, 1, 200, 300);
        idle(Duration.ZERO);
        assertEquals(2800, activity.getCurrentPosition());
        assertEquals("00:02 / 00:10", text(activity, R.id.tv_info));
        pinch(activity);
        // Unlike in the locked case, this pinch zooms, and the width becomes 352 px.
        assertEquals(352, activity.surfaceView.getLayoutParams().width);
        // Controls built without volume gestures leave the volume alone.
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The new controller sits on a detached FrameLayout and replaces the field that touch()
        // sends to; a 150 px downward drag on the right then goes to it.
        activity.controller = new VideoControlView.ControlViewBuilder(activity, activity).setVolumeEnabled(false).attachTo(new FrameLayout(activity));
        drag(activity, 300, 300, 300, 450);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void descButtonMutesAndShowsProperties() {
        VideoPlayerActivity activity = play(1);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.findViewById(R.id.desc).performClick();
        Dialog desc = ShadowDialog.getLatestDialog();
        // Audio, then option rd_2, mutes the music stream with a toast, and rd_1 unmutes it.
        // desc.show() brings the first dialog back before each further choice.
        desc.findViewById(R.id.Audio).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rd_2).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("DISABLE AUDIO", ShadowToast.getTextOfLatestToast());
        desc.show();
        desc.findViewById(R.id.Audio).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rd_1).performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        desc.show();
        desc.findViewById(R.id.Prop).performClick();
        Dialog properties = ShadowDialog.getLatestDialog();
        MediaItem item = list.get(1);
        String[] shown = {item.getTitle(), item.getPath(), item.getSize(), item.getDate()};
        // The properties dialog shows the title, path, size and date in views with these ids, in
        // that order.
        int[] ids = {R.id.folder_name, R.id.folder_path, R.id.size, R.id.total_videos};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) properties.findViewById(ids[i])).getText().toString());
        }
        // OK closes both the properties dialog and the first dialog.
        properties.findViewById(R.id.btn_ok).performClick();
        assertFalse(properties.isShowing());
        assertFalse(desc.isShowing());
    }

    @Test
    public void theEndResetsTheBarAndTheIcon() {
        VideoPlayerActivity activity = play(0);
        // 11 s runs past the 10 s end: the bar returns to 0, the icon to play, and playback stops.
        idle(Duration.ofSeconds(11));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.bottom_seekbar)).getProgress());
        assertEquals(R.drawable.ic_play, icon(activity, R.id.bottom_pause));
        assertFalse(activity.isPlaying());
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesThePlayer() throws Exception {
        File file = folder.newFile("broken.mp4");
        list.add(new MediaItem(file.getAbsolutePath(), "broken", "2026-01-01 10:00:00", "0 B"));
        // setDataSource throws IOException for this file, and the player closes instead of playing
        // it; 3 is its index in the list.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), new IOException("unreadable"));
        assertTrue(play(3).isFinishing());
    }

    @Test
    public void closingFreesThePlayerAndGivesBackTheBrightnessMode() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        MediaPlayer player = play(0).mediaPlayer;
        // While playing, the brightness mode is switched to manual from the automatic mode set
        // above.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        screen.pause().stop().destroy();
        // Destroying releases the MediaPlayer, which the shadow reports as END, and the automatic
        // mode comes back.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void surfaceGonePausesAndANewSurfaceResumes() {
        VideoPlayerActivity activity = play(0);
        // surfaceDestroyed pauses playback, and a new surfaceCreated resumes it.
        surface(activity, false);
        assertFalse(activity.isPlaying());
        surface(activity, true);
        assertTrue(activity.isPlaying());
    }

    @Test
    public void timeFormat() {
        // -800 ms truncates to 0 s; 65000 ms is 1 min 5 s; 3725000 ms is 1 h 2 min 5 s.
        assertEquals("00:00", TimeUtils.formatTime("-800"));
        assertEquals("01:05", TimeUtils.formatTime("65000"));
        assertEquals("1:02:05", TimeUtils.formatTime("3725000"));
    }
}
