/*
 * Builds a full-screen overlay of playback controls on top of a video. A builder collects an
 * activity, a PlayerControl callback and feature flags, and the constructor inflates the layout,
 * wires the buttons and adds the view to the anchor. Button actions go to PlayerControl or to the
 * hosting VideoPlayerActivity, and most of them call showControls, which restarts a six-second
 * auto-hide timer on an internal handler. The same handler refreshes the seek bar and time labels
 * about once a second while the controls are shown and the player is playing; the seeking flag,
 * set while the user drags the bar, pauses those refreshes. Touch gestures toggle the controls on
 * a tap, change volume or brightness on a vertical swipe, seek in 800 ms steps on a horizontal
 * drag and zoom on a pinch, and the lock state hides most controls and blocks seeking and zoom.
 */
package com.elneren.player.hdvideo.VideoPlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elneren.player.hdvideo.R;
import com.elneren.player.hdvideo.VideoPlayerActivity;
import com.elneren.player.hdvideo.PlayerHelper;
import com.elneren.player.hdvideo.model.MediaItem;
import com.elneren.player.hdvideo.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class VideoControlView extends FrameLayout {
    /**
     * Aspect-ratio names passed to PlayerControl.setAspectRatio and shown through showInfo,
     * indexed by ratioIndex.
     */
    private final static String[] sSizeStrings = {
            "Fit Screen", "Crop", "Stretch", "100%"
    };
    /**
     * Drawables set on the screen button, read at the same index as sSizeStrings when the ratio
     * button is tapped.
     */
    private final int[] resIDs = {R.drawable.ic_crop, R.drawable.ic_stretch, R.drawable.ic_100, R.drawable.ic_fit_screen};
    /**
     * True while the user drags the seek bar; updateProgress then returns early and the handler
     * stops re-posting progress ticks, so the thumb is not pulled back under the finger.
     */
    private boolean seeking;
    private int touchSlop;
    private View topLayout;
    private View bottomLayout;
    private View centerView;
    private ViewGroup anchorView;
    private View controllerView;
    /**
     * Runs the delayed HIDE message and the repeating SHOW_PROGRESS ticks; it holds this view only
     * through a WeakReference.
     */
    private InnerHandler handler = new InnerHandler(this);
    private PlayerControl playerControl;
    /**
     * Set true only when the show animation finishes and false when the hide animation ends, so it
     * stays false while the slide-in runs.
     */
    private boolean controlsVisible;
    private String title;
    RelativeLayout centerLayout;
    private boolean seekEnabled;
    private int lockIconRes;
    private int previousIconRes;
    private int nextIconRes;
    private int unlockIconRes;
    private boolean volumeEnabled;
    private int playIconRes;
    private int pauseIconRes;
    private int fitScreenIconRes;
    private int hundredIconRes;
    private int backIconRes;
    private int maxVolume;
    private SurfaceView surfaceView;
    private boolean brightnessEnabled;
    private float touchStartX;
    private float touchStartY;
    private AudioManager audioManager;
    private TextView volumeBrightnessText;
    private ImageView volumeBrightnessIcon;

    private ImageView backButton, screenButton;
    private TextView infoView;
    private ImageView rotateButton;
    private ImageView playPauseButton;
    private ImageView lockButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private TextView titleView;
    LinearLayout headLayout;
    private ViewConfiguration viewConfig;
    /**
     * Posts the HideInfoTask that fades the info text; showInfo clears it before each post so only
     * the newest text schedules a fade.
     */
    private Handler infoHandler = new Handler();
    private boolean locked = false;
    private OnClickListener lockClickListener = new LockClickListener();
    private OnClickListener nextClickListener = new NextClickListener();
    private OnClickListener playPauseClickListener = new PlayPauseClickListener();
    private OnClickListener previousClickListener = new PreviousClickListener();
    private OnClickListener emptyClickListener = new EmptyClickListener();
    /**
     * Index of the next aspect ratio to apply; it starts at 1 and cycles 1, 2, 3, 0 on each tap of
     * the screen button.
     */
    private int ratioIndex = 1;
    private int gestureMode;
    /**
     * Set by each horizontal seek step; on ACTION_UP it is cleared and playback is started again.
     */
    private boolean gestureSeeking = false;
    private float secondTouchX = -1, secondTouchY = -1;
    private SeekBar.OnSeekBarChangeListener seekListener = new ProgressChangeListener();
    private OnClickListener backClickListener = new BackClickListener();
    private OnClickListener screenClickListener = new ScreenRatioClickListener();
    private long touchDownTime;
    /**
     * -1 means the brightness has not been read yet for the current swipe; adjustBrightness reads
     * the window value on the first move and ACTION_UP sets it back to -1.
     */
    private float startBrightness = -1f;
    /**
     * Raw screen position of the current down event, or -1 when no touch is active; onTouchEvent
     * then uses zero offsets.
     */
    private float downRawX = -1, downRawY = -1;
    /**
     * Stream volume at the start of the current vertical swipe, or -1 until adjustVolume reads it.
     */
    private int startVolume = -1;
    /**
     * The user's brightness mode, saved in the constructor and written back in
     * onDetachedFromWindow.
     */
    private int brightnessMode;

    ImageView descButton;
    List<MediaItem> trackList = new ArrayList<>();
    private VideoPlayerActivity activity;
    /**
     * Finger spacing from the previous pinch event; the next event compares against it to pick
     * zoom in or out.
     */
    private float lastSpacing;

    /**
     * Copies the builder's settings, switches the brightness mode to manual and matches the window
     * brightness to the system value, then builds and shows the controls.
     */
    public VideoControlView(ControlViewBuilder builder) {
        super(builder.activity);
        this.activity = (VideoPlayerActivity) builder.activity;
        this.playerControl = builder.playerControl;
        this.title = builder.title;
        this.seekEnabled = builder.seekEnabled;
        this.volumeEnabled = builder.volumeEnabled;
        this.brightnessEnabled = builder.brightnessEnabled;
        this.backIconRes = builder.backIconRes;
        this.pauseIconRes = builder.pauseIconRes;
        this.playIconRes = builder.playIconRes;
        this.fitScreenIconRes = builder.fitScreenIconRes;
        this.hundredIconRes = builder.hundredIconRes;
        this.unlockIconRes = builder.unlockIconRes;
        this.lockIconRes = builder.lockIconRes;
        this.nextIconRes = builder.nextIconRes;
        this.previousIconRes = builder.previousIconRes;
        this.surfaceView = builder.surfaceView;
        // The brightness mode is manual while the controls are on screen: onDetachedFromWindow gives
        // the user's mode back. Without the write-settings permission the mode is left alone.
        brightnessMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        try {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        try {
            Window window = activity.getWindow();

            WindowManager.LayoutParams lp = window.getAttributes();
            // The system brightness setting is read on a 0 to 255 scale and the window attribute
            // takes 0 to 1, so for example 128 becomes about 0.502.
            lp.screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
            window.setAttributes(lp);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Must run before showControls: setAnchorView inflates the layout and binds topLayout,
        // bottomLayout and the other views that showControls and updateProgress touch.
        setAnchorView(builder.anchorView);
        showControls();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Gives back the mode saved in the constructor; without the write-settings permission
            // the put throws and the mode is left as it is.
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts pixels to dp.
     */
    private static float pxToDp(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Finger travel converted to dp so the tap test in onTouchEvent holds across screen densities;
     * for example 30 px at density 3 is 10 dp.
     */
    private float distanceDp(Context context, float oldX, float oldY, float newX, float newY) {
        return pxToDp(context, (float) Math.sqrt((oldX - newX) * (oldX - newX) + (oldY - newY) * (oldY - newY)));
    }

    /**
     * Turns milliseconds into "H:MM:SS" when there is at least one hour, otherwise "MM:SS"; for
     * example 3,725,000 ms gives 3725 s, so hours 1, minutes 2, seconds 5, giving "1:02:05", and
     * 65,000 ms gives "01:05".
     */
    private String formatTime(int position) {
        int totalSeconds = position / 1000;

        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to the shared formatBuilder, so the builder is emptied first or
        // the new text would follow the previous result.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Sets the music stream volume from the swipe distance, relative to the volume at the start of
     * the swipe, and shows the new level in the center indicator.
     */
    private void adjustVolume(float percent) {
        centerView.setVisibility(VISIBLE);
        gestureMode = 1;
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0)
                startVolume = 0;
        }

        // The swipe fraction is scaled by 2.2 times the maximum and truncated; for example with
        // maxVolume 15 and percent 0.1 the step is (int) 3.3, which is 3, so start volume 7
        // becomes 10, and percent -0.1 gives -3.
        int newVolume = (int) (percent * maxVolume * 2.2) + startVolume;

        // Clamped to 0..maxVolume because setStreamVolume takes an index inside that range.
        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        }
        if (newVolume < 0) {
            newVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        volumeBrightnessText.setText(String.valueOf(newVolume));
    }

    /**
     * Like adjustVolume but on the window's brightness attribute; the start value is raised to at
     * least 0.01 so a window with no brightness override starts from a low positive level.
     */
    private void adjustBrightness(float percent) {
        if (startBrightness == -1f) {
            startBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (startBrightness <= 0.01f)
                startBrightness = 0.01f;
        }
        centerView.setVisibility(VISIBLE);
        gestureMode = 2;
        // percent is measured from the down point, so each move event sets the brightness to the
        // gesture's start plus percent / 15. For example, percent 0.15 gives the start plus 0.01.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = startBrightness + percent / 15;
        // Kept within 0.01..1.0 so the screen never goes fully dark.
        if (lp.screenBrightness >= 1.0f) {
            lp.screenBrightness = 1.0f;
        } else if (lp.screenBrightness <= 0.01f) {
            lp.screenBrightness = 0.01f;
        }
        activity.getWindow().setAttributes(lp);
        // Shown as a whole percentage, for example 0.5 shows "50%".
        int v = (int) (lp.screenBrightness / 1.0f * 100);
        volumeBrightnessText.setText(v + "%");
    }

    /**
     * Locked, only the lock button stays usable: the bottom bar loses its background and the
     * playback controls, header and center area are hidden while keeping their layout space.
     */
    private void setControlsLocked(boolean lock) {
        if (lock) {
            bottomLayout.setBackgroundColor(Color.TRANSPARENT);
            lockButton.setImageResource(lockIconRes);
            playPauseButton.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
            previousButton.setVisibility(INVISIBLE);
            seekBar.setVisibility(INVISIBLE);
            currentTimeView.setVisibility(INVISIBLE);
            totalTimeView.setVisibility(INVISIBLE);
            rotateButton.setVisibility(INVISIBLE);
            screenButton.setVisibility(INVISIBLE);
            headLayout.setVisibility(INVISIBLE);
            centerLayout.setVisibility(INVISIBLE);

        } else {
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            lockButton.setImageResource(unlockIconRes);
            playPauseButton.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);
            previousButton.setVisibility(VISIBLE);
            seekBar.setVisibility(VISIBLE);
            currentTimeView.setVisibility(VISIBLE);
            totalTimeView.setVisibility(VISIBLE);
            rotateButton.setVisibility(VISIBLE);
            screenButton.setVisibility(VISIBLE);
            headLayout.setVisibility(VISIBLE);
            // The volume/brightness indicator (the same view) shows again only with a gesture.
            centerLayout.setVisibility(GONE);
        }
    }

    /**
     * Inflated without a parent; setAnchorView adds the result to this view with its own layout
     * params.
     */
    private View inflateControls() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controllerView = inflater.inflate(R.layout.media_controller, null);
        bindViews();
        return controllerView;
    }

    /**
     * Looks up every child view of the inflated layout and attaches the click and seek listeners;
     * centerView and centerLayout are looked up by the same id.
     */
    private void bindViews() {
        topLayout = controllerView.findViewById(R.id.layout_top);
        backButton = controllerView.findViewById(R.id.top_back);
        backButton.setImageResource(backIconRes);
        // backButton is already dereferenced on the line above, so this check only guards the
        // focus and listener calls.
        if (backButton != null) {
            backButton.requestFocus();
            backButton.setOnClickListener(backClickListener);
        }
        titleView = controllerView.findViewById(R.id.top_title);
        centerView = controllerView.findViewById(R.id.layout_center);
        centerView.setVisibility(GONE);
        volumeBrightnessText = controllerView.findViewById(R.id.tv_volume_brightness);
        screenButton = controllerView.findViewById(R.id.screens);
        volumeBrightnessIcon = controllerView.findViewById(R.id.iv_volume_brightness);
        infoView = controllerView.findViewById(R.id.tv_info);
        rotateButton = controllerView.findViewById(R.id.ib_rotation);
        bottomLayout = controllerView.findViewById(R.id.layout_bottom);
        playPauseButton = controllerView.findViewById(R.id.bottom_pause);
        lockButton = controllerView.findViewById(R.id.bottom_lock);
        nextButton = controllerView.findViewById(R.id.bottom_next);
        previousButton = controllerView.findViewById(R.id.bottom_previous);
        seekBar = controllerView.findViewById(R.id.bottom_seekbar);
        headLayout = controllerView.findViewById(R.id.layout_head);
        centerLayout = controllerView.findViewById(R.id.layout_center);
        // touchSlop is the platform's minimum movement for a drag; the pinch code uses it as the
        // shrink needed before zooming out.
        viewConfig = ViewConfiguration.get(activity);
        touchSlop = viewConfig.getScaledTouchSlop();

        PlayerHelper.init(activity);


        // Orientation change is passed to PlayerControl, then showControls restarts the auto-hide
        // timer.
        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleOrientation();
                showControls();
            }
        });

        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(playPauseClickListener);
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(nextClickListener);
        }

        if (screenButton != null) {
            screenButton.setOnClickListener(screenClickListener);
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(previousClickListener);
        }

        if (lockButton != null) {
            lockButton.setOnClickListener(lockClickListener);
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekListener);
            // The bar uses a 0..1000 scale so updateProgress and onProgressChanged can map it to
            // any duration in milliseconds.
            seekBar.setMax(1000);
        }

        totalTimeView = controllerView.findViewById(R.id.bottom_time);
        currentTimeView = controllerView.findViewById(R.id.bottom_time_current);
        formatBuilder = new StringBuilder();
        // Formatter writes into formatBuilder, which formatTime clears before every call.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        descButton = controllerView.findViewById(R.id.desc);

        // Opens a small menu dialog with two entries: one leads to an audio on/off dialog, the
        // other to a details dialog filled from static fields of VideoPlayerActivity.
        descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog audioDescDialog = new Dialog(getContext());
                audioDescDialog.setContentView(R.layout.audio_desc);
                audioDescDialog.setCanceledOnTouchOutside(false);
                final LinearLayout audioLayout = audioDescDialog.findViewById(R.id.Audio);
                final LinearLayout propLayout = audioDescDialog.findViewById(R.id.Prop);

                audioLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog audioRadioDialog = new Dialog(getContext());
                        audioRadioDialog.setContentView(R.layout.audio_radio);
                        audioRadioDialog.setCancelable(true);
                        audioRadioDialog.setCanceledOnTouchOutside(false);
                        final LinearLayout enableAudioLayout = audioRadioDialog.findViewById(R.id.rd_1);
                        final LinearLayout disableAudioLayout = audioRadioDialog.findViewById(R.id.rd_2);

                        // Unmutes the music stream; the audio dialog is closed before the change.
                        enableAudioLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                audioRadioDialog.dismiss();
                                AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                Toast.makeText(getContext(), "ENABLE AUDIO", Toast.LENGTH_SHORT).show();
                            }
                        });

                        disableAudioLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                audioRadioDialog.dismiss();
                                AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                Toast.makeText(getContext(), "DISABLE AUDIO", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The menu dialog is closed once the audio dialog is shown, so only one
                        // dialog remains on screen.
                        audioRadioDialog.show();
                        audioDescDialog.dismiss();
                    }
                });

                propLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog detailsDialog = new Dialog(getContext());
                        // Not cancelable, so the OK button is the only way out; it closes both the
                        // details dialog and the menu dialog behind it.
                        detailsDialog.setCancelable(false);
                        detailsDialog.setContentView(R.layout.dialog_box_details_folder);
                        TextView nameTextView = detailsDialog.findViewById(R.id.folder_name);
                        // Name, path, size and date come from static fields on
                        // VideoPlayerActivity, so they show whatever that activity last stored
                        // there.
                        nameTextView.setText(VideoPlayerActivity.currentTitle);
                        TextView pathTextView = detailsDialog.findViewById(R.id.folder_path);
                        pathTextView.setText(VideoPlayerActivity.currentPath);
                        TextView sizeTextView = detailsDialog.findViewById(R.id.size);
                        sizeTextView.setText(VideoPlayerActivity.currentSize);
                        TextView dateTextView = detailsDialog.findViewById(R.id.total_videos);
                        dateTextView.setText(VideoPlayerActivity.currentDate);
                        Button okButton = detailsDialog.findViewById(R.id.btn_ok);

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                detailsDialog.dismiss();
                                audioDescDialog.dismiss();
                            }
                        });

                        detailsDialog.show();


                    }
                });

                audioDescDialog.show();

            }
        });

    }

    /**
     * Slides the bars in when they are hidden, refreshes progress and restarts the six-second
     * auto-hide timer; every call pushes the hide back.
     */
    private void showControls() {
        if (!controlsVisible && anchorView != null) {
            final FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The view adds itself to the anchor only when the anchor holds exactly two children,
            // so repeat calls do not add it again once it is the third.
            if (anchorView.getChildCount() == 2) {
                anchorView.addView(this, tlp);
            }

            ViewAnimator.animate(topLayout).setup(new ShowControlsAnimator());
        }

        updateProgress();

        if (playPauseButton != null) {
            playPauseButton.requestFocus();
        }
        // Removing pending HIDE messages before sending the new one leaves a single timer;
        // obtaining the message does not queue it, so the removal does not drop it.
        Message msg = handler.obtainMessage(InnerHandler.HIDE);
        handler.removeMessages(InnerHandler.HIDE);
        handler.sendMessageDelayed(msg, 6000);

        updatePlayPauseIcon();

        // Sent while controlsVisible may still be false, so this tick only refreshes once; the
        // loop keeps going when the show animation's end listener sends the next tick.
        handler.sendEmptyMessage(InnerHandler.SHOW_PROGRESS);
    }

    /**
     * Slides the top bar down from above its height and the bottom bar up from below its height,
     * both over 300 ms.
     */
    class ShowControlsAnimator implements ViewAnimator.AnimatorListeners.AnimationSetup {
        @Override
        public void setup(ViewAnimator animator) {
            animator.reset()
                    .translationY(-topLayout.getHeight(), 0)
                    .duration(300)
                    .with(bottomLayout)
                    .translationY(bottomLayout.getHeight(), 0)
                    .duration(300)
                    .onEnd(new ShowControlsEndListener());
        }

        class ShowControlsEndListener implements ViewAnimator.AnimatorListeners.AnimationFinishListener {
            @Override
            public void onAnimationFinish() {
                // Marking the controls visible here lets the progress loop re-post itself from now
                // on.
                controlsVisible = true;
                handler.sendEmptyMessage(InnerHandler.SHOW_PROGRESS);
            }
        }
    }

    /**
     * Slides both bars off screen by their own heights; the view stays attached to the anchor.
     */
    private void hideControls() {
        if (anchorView != null) {
            ViewAnimator.animate(topLayout)
                    .reset()
                    .translationY(-topLayout.getHeight())
                    .duration(300)
                    .with(bottomLayout)
                    .translationY(bottomLayout.getHeight())
                    .duration(300)
                    .onEnd(new HideControlsListener());
        }
    }

    private class HideControlsListener implements ViewAnimator.AnimatorListeners.AnimationEndListener {
        @Override
        public void onAnimationEnd() {
            // Stops the progress loop because the labels are off screen.
            handler.removeMessages(InnerHandler.SHOW_PROGRESS);
            controlsVisible = false;
        }
    }

    /**
     * Static with a weak reference so queued delayed messages do not keep the view and its
     * activity alive; messages that arrive after the view is gone, or with no PlayerControl, are
     * dropped.
     */
    private static class InnerHandler extends Handler {
        private final static int HIDE = 1;
        private final static int SHOW_PROGRESS = 2;
        private final WeakReference<VideoControlView> ownerRef;

        InnerHandler(VideoControlView owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControlView view = ownerRef.get();
            if (view == null || view.playerControl == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case HIDE:
                    view.hideControls();
                    break;
                case SHOW_PROGRESS:
                    pos = view.updateProgress();
                    if (!view.seeking && view.controlsVisible && view.playerControl.isPlaying()) {
                        Message message = obtainMessage(SHOW_PROGRESS);
                        // The delay lands the next tick on the next whole second of playback; for
                        // example position 12,340 ms gives 1000 - 340 = 660 ms.
                        sendMessageDelayed(message, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    /**
     * Pushes the current position, buffer level and duration into the seek bar and labels, and
     * returns the position for the handler's tick timing, or 0 when skipped.
     */
    private int updateProgress() {
        if (playerControl == null || seeking) {
            return 0;
        }

        int position = playerControl.getCurrentPosition();
        int duration = playerControl.getDuration();
        if (seekBar != null) {
            // Skipped when the duration is not known yet, which also avoids dividing by zero; the
            // long multiply avoids int overflow, for example 30,000 of 120,000 ms gives 250.
            if (duration > 0) {
                seekBar.setProgress((int) (position * 1000L / duration));
            }
            int bufferPercentage = playerControl.getBufferPercentage();
            // The buffer value is read as a percentage and scaled by 10 onto the bar's 0..1000
            // range, so 40 becomes 400.
            seekBar.setSecondaryProgress(bufferPercentage * 10);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formatTime(duration));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
            // Once playback has completed, the current-time label shows the duration instead of
            // the position.
            if (playerControl.isCompleted()) {
                currentTimeView.setText(formatTime(duration));
            }
        }
        // The title is set on every refresh, so a title changed through setVideoTitle appears at
        // the next tick.
        titleView.setText(title);
        return position;
    }

    private String formatProgress(int progress, int allTime) {
        return TimeUtils.formatTime("" + progress) + " / " + TimeUtils.formatTime("" + allTime);
    }

    /**
     * Does nothing until the layout is inflated and a PlayerControl is set; otherwise flips the
     * locked flag and shows or hides the controls to match.
     */
    private void toggleLock() {
        if (controllerView == null || playerControl == null)
            return;
        if (locked) {
            locked = false;
            setControlsLocked(false);
        } else {
            locked = true;
            setControlsLocked(true);
        }
    }

    /**
     * The icon is refreshed right after the call so it follows the new playing state.
     */
    private void togglePlayPause() {
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playerControl.pause();
            } else {
                playerControl.start();
            }
            updatePlayPauseIcon();
        }
    }

    private void toggleOrientation() {
        if (playerControl != null) {
            playerControl.toggleOrientation();
        }
    }

    /**
     * audioManager and maxVolume are only set when volume gestures are enabled; adjustVolume is
     * only reached under the same flag.
     */
    private void initVolume() {
        if (volumeEnabled) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Moves 800 ms back from the current position on each call; each move event past the threshold
     * triggers another step, so a long drag seeks repeatedly.
     */
    private void seekBackward() {
        if (playerControl != null) {
            gestureSeeking = true;
            int newPos = playerControl.getCurrentPosition() - 800;
            playerControl.seekTo(newPos);
            updateProgress();
            int duration = playerControl.getDuration();
            // Shows the target position over the duration as text that fades 500 ms after the last
            // step.
            showInfo(formatProgress(newPos, duration));

            if (isControlsVisible() && !gestureSeeking) {
                showControls();
            }
        }
    }

    /**
     * Same as seekBackward but 800 ms forward.
     */
    private void seekForward() {
        if (playerControl != null) {
            gestureSeeking = true;
            int newPos = playerControl.getCurrentPosition() + 800;
            playerControl.seekTo(newPos);
            updateProgress();
            int duration = playerControl.getDuration();
            showInfo(formatProgress(newPos, duration));

            if (isControlsVisible() && !gestureSeeking) {
                showControls();
            }
        }
    }

    /**
     * Replaces any earlier content with a freshly inflated controller layout and sets up volume
     * handling; the view itself is added to the anchor later by showControls.
     */
    private void setAnchorView(ViewGroup view) {
        anchorView = view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        removeAllViews();
        View v = inflateControls();
        addView(v, frameParams);

        initVolume();
    }

    // gestureMode: -1 undecided, 1 volume, 2 brightness, 3 pinch zoom
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float diffX, diffY;
        if (downRawX != -1 && downRawY != -1) {
            diffY = event.getRawY() - downRawY;
            diffX = event.getRawX() - downRawX;
        } else {
            diffX = 0;
            diffY = 0;
        }

        // Ratio of vertical to horizontal travel since the down point; a value above 2 means the
        // finger moved mostly up or down.
        float k = Math.abs(diffY / diffX);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The down time and point feed the tap test on ACTION_UP, and gestureMode goes
                // back to undecided for the new gesture.
                touchDownTime = System.currentTimeMillis();
                touchStartX = event.getX();
                touchStartY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                gestureMode = -1;
                break;
            case MotionEvent.ACTION_UP:
                // A tap is under one second and under 15 dp of travel, for example 30 px at
                // density 3 is 10 dp and toggles the controls.
                if ((System.currentTimeMillis() - touchDownTime) < 1000 && distanceDp(activity, touchStartX, touchStartY, event.getX(), event.getY()) < 15) {
                    toggleControlsVisibility();
                }
                downRawX = -1;
                downRawY = -1;
                // Clearing the start values makes the next swipe read the current volume and
                // brightness again.
                startVolume = -1;
                startBrightness = -1f;
                centerView.setVisibility(GONE);

                if (gestureSeeking) {
                    gestureSeeking = false;
                    playerControl.start();
                    updatePlayPauseIcon();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // a NaN ratio (no movement yet) also takes the vertical branch
                if (!(k <= 2) && event.getPointerCount() == 1 && (gestureMode == 2 || gestureMode == 1 || gestureMode == -1)) {
                    // Vertical travel as a fraction of screen height, with upward swipes positive;
                    // for example a 200 px swipe up on a 2000 px screen gives 0.1.
                    float h = DisplaySize.getHeight(activity, "pixel");
                    float percent = -diffY / h;
                    // Below 8% of the screen height nothing changes and the event is reported
                    // unhandled.
                    if (Math.abs(percent) >= 0.08) {
                        // The right half of the screen changes volume and the left half changes
                        // brightness, each only where the builder enabled it. A touch exactly on
                        // the midline matches neither test.
                        if (volumeEnabled && event.getRawX() > DisplaySize.getWidth(activity, "pixel") / 2.0f) {
                            volumeBrightnessIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_volume));
                            adjustVolume(percent);
                        }
                        if (brightnessEnabled && event.getRawX() < DisplaySize.getWidth(activity, "pixel") / 2.0f) {
                            volumeBrightnessIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_brightness));
                            adjustBrightness(percent);
                        }
                    } else {
                        return false;
                    }
                } else if (event.getPointerCount() != 2) {
                    // One finger seeks once it is over 60 px sideways from the down point, unless a
                    // volume, brightness or zoom gesture is under way.
                    if (Math.abs(diffX) > 60 && event.getPointerCount() == 1 && (gestureMode == -1 || gestureMode == 0))
                        seekStep(diffX > 0);
                } else {
                    // Two fingers while unlocked: if the spacing shrank by more than touchSlop
                    // since the previous event the player zooms out, otherwise it zooms in,
                    // including when the spacing grew.
                    if (!isLocked()) {
                        float x = pointerSpacing(event, 0, 1);
                        if (x - lastSpacing < -touchSlop)
                            playerControl.zoom("z_out");
                        else
                            playerControl.zoom("z_in");
                        lastSpacing = x;
                    } else {
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Mode 3 keeps the single-finger swipe and seek branches off for the rest of this
                // gesture, since only a new down resets the mode.
                gestureMode = 3;
                secondTouchX = event.getX(1);
                secondTouchY = event.getY(1);

                // lastSpacing still holds the value from the previous pinch, so the first
                // comparison of a new pinch is against that older spacing.
                float spacing = pointerSpacing(event, 0, 1);
                if (isLocked())
                    return false;
                if (spacing - lastSpacing < -touchSlop)
                    playerControl.zoom("z_out");
                else
                    playerControl.zoom("z_in");
                lastSpacing = spacing;

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Returns the distance between two pointers, or 0 if fewer than two are down.
     */
    public float pointerSpacing(MotionEvent me, int p1, int p2) {
        if (me.getPointerCount() < 2)
            return 0f;
        float x = me.getX(p1) - me.getX(p2);
        float y = me.getY(p1) - me.getY(p2);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns the bar to zero, shows the play icon and seeks the player to the start.
     */
    public void resetProgress() {
        seekBar.setProgress(0);
        playPauseButton.setImageResource(playIconRes);
        playerControl.seekTo(0);
    }

    /**
     * Shows the text at full opacity because the previous fade left the view transparent, and
     * cancels any pending fade so the 500 ms delay starts over.
     */
    public void showInfo(String text) {
        infoView.setVisibility(View.VISIBLE);
        infoView.setAlpha(1.0f);
        infoView.setText(text);
        infoHandler.removeCallbacksAndMessages(null);
        infoHandler.postDelayed(new HideInfoTask(), 500);
    }

    /**
     * Ignored while locked or when seeking was disabled in the builder.
     */
    public void seekStep(boolean forward) {
        if (!isLocked() && seekEnabled) {
            if (forward) {
                seekForward();
            } else {
                seekBackward();
            }
        }
    }

    /**
     * Hiding goes through the same HIDE message as the auto-hide timer, so a pending timer is
     * replaced by a 100 ms one.
     */
    public void toggleControlsVisibility() {
        if (isControlsVisible()) {
            Message msg = handler.obtainMessage(InnerHandler.HIDE);
            handler.removeMessages(InnerHandler.HIDE);
            handler.sendMessageDelayed(msg, 100);

        } else {
            showControls();
        }
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Implemented by the player host; positions and durations are in milliseconds, as formatTime
     * divides them by 1000.
     */
    public interface PlayerControl {

        void start();

        void pause();

        int getDuration();

        boolean isCompleted();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        void toggleOrientation();

        void stopPlayback();

        void zoom(String z);

        void setAspectRatio(String aspect);
    }

    /**
     * Swaps the player callback and refreshes the play/pause icon from its state.
     */
    public void setMediaPlayerControlListener(PlayerControl playerControl) {
        this.playerControl = playerControl;
        updatePlayPauseIcon();
    }

    /**
     * Stored only; the title view shows it at the next updateProgress call.
     */
    public void setVideoTitle(String title) {
        this.title = title;
    }

    /**
     * Does nothing until the layout is inflated and a player is set, then shows pause while
     * playing and play otherwise.
     */
    public void updatePlayPauseIcon() {
        if (controllerView == null || playPauseButton == null || playerControl == null) return;

        playPauseButton.setImageResource(playerControl.isPlaying() ? pauseIconRes : playIconRes);
    }


    /**
     * Collects the settings for VideoControlView; seeking, volume and brightness gestures start
     * enabled, and the title starts empty.
     */
    public static class ControlViewBuilder {
        private ViewGroup anchorView;
        private PlayerControl playerControl;
        private Activity activity;
        private String title;
        private boolean seekEnabled = true;
        private boolean volumeEnabled = true;
        private boolean brightnessEnabled = true;
        private int backIconRes = R.drawable.ic_back;
        private int pauseIconRes = R.drawable.ic_pause;
        private int playIconRes = R.drawable.ic_play;
        private int hundredIconRes = R.drawable.ic_100;
        private int fitScreenIconRes = R.drawable.ic_fit_screen;
        private int unlockIconRes = R.drawable.ic_lock_open;
        private int lockIconRes = R.drawable.ic_lock;
        private int nextIconRes = R.drawable.ic_next;
        private int previousIconRes = R.drawable.ic_previous;
        private SurfaceView surfaceView;

        public ControlViewBuilder(Activity activity, PlayerControl playerControl) {
            this.activity = activity;
            this.playerControl = playerControl;
            this.title = "";
        }

        public ControlViewBuilder setSurfaceView(SurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            return this;
        }

        public ControlViewBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ControlViewBuilder setSeekEnabled(boolean seekEnabled) {
            this.seekEnabled = seekEnabled;
            return this;
        }

        /**
         * Stores the anchor and builds the view, whose constructor also attaches and shows it.
         */
        public VideoControlView attachTo(ViewGroup anchorView) {
            this.anchorView = anchorView;
            VideoControlView view = new VideoControlView(this);
            return view;
        }

        public ControlViewBuilder setVolumeEnabled(boolean enable) {
            this.volumeEnabled = enable;
            return this;
        }

        public ControlViewBuilder setBrightnessEnabled(boolean enable) {
            this.brightnessEnabled = enable;
            return this;
        }
    }

    /**
     * Applies the aspect ratio at ratioIndex, updates the icon and shows the name, then moves the
     * index on; the first tap applies "Crop" because the index starts at 1.
     */
    class ScreenRatioClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (ratioIndex < 4) {
                playerControl.setAspectRatio(sSizeStrings[ratioIndex]);
                screenButton.setImageResource(resIDs[ratioIndex]);
                showInfo(sSizeStrings[ratioIndex]);
            }

            // Wraps from 3 back to 0 so the index always stays inside both four-entry arrays.
            ratioIndex = ratioIndex == 3 ? 0 : ratioIndex + 1;
            showControls();

        }
    }

    class PreviousClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            // Track changes are handled by the activity; showControls keeps the bars up and
            // restarts the hide timer.
            activity.playPrevious();
            showControls();

        }
    }

    class NextClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            activity.playNext();
            showControls();
        }
    }

    class EmptyClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

        }
    }

    class LockClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            toggleLock();

            showControls();
        }
    }

    class PlayPauseClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            togglePlayPause();
            showControls();
        }
    }

    /**
     * Only tells the player to stop; whatever else happens on back is up to the PlayerControl
     * implementation.
     */
    class BackClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {

            playerControl.stopPlayback();
        }
    }

    class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Only drags by the user seek the player; programmatic updates from updateProgress arrive
         * with fromUser false and are ignored.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (playerControl == null || !fromUser) {
                return;
            }
            long duration = playerControl.getDuration();
            // Maps the 0..1000 bar back to milliseconds in long arithmetic, for example progress
            // 250 of a 120,000 ms video gives 30,000.
            long newPosition = (duration * progress) / 1000L;

            playerControl.seekTo((int) newPosition);
            if (currentTimeView != null)
                currentTimeView.setText(formatTime((int) newPosition));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Called before seeking is set, so its updateProgress still runs once; the flag then
            // keeps later ticks from moving the thumb.
            showControls();
            seeking = true;
            handler.removeMessages(InnerHandler.SHOW_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Clearing the flag first lets updateProgress refresh, and the new SHOW_PROGRESS
            // message restarts the once-a-second loop.
            seeking = false;
            updateProgress();
            updatePlayPauseIcon();
            showControls();

            handler.sendEmptyMessage(InnerHandler.SHOW_PROGRESS);
        }
    }

    /**
     * Fades the info text to transparent over 200 ms and then removes it from the layout.
     */
    class HideInfoTask implements Runnable {
        public void run() {
            ViewAnimator.animate(infoView)
                    .reset()
                    .alpha(0)
                    .duration(200)
                    .onEnd(new HideInfoEndListener());
        }

        class HideInfoEndListener implements ViewAnimator.AnimatorListeners.AnimationEndListener {
            @Override
            public void onAnimationEnd() {
                infoView.setVisibility(View.GONE);
            }
        }
    }


}
