/*
 * Computes the surface's layout size from the available area, the video's size and a mode name,
 * and separately fixes the buffer size through the SurfaceHolder. The two are independent, so the
 * picture is scaled from the buffer into whatever box resize lays out.
 */
package com.elneren.player.hdvideo.VideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * The player's surface, which sizes itself for the screen modes.
 */
public class ResizeSurfaceView extends SurfaceView {

    public ResizeSurfaceView(Context context) {
        super(context);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes the surface inside width x height for a video of videoWidth x videoHeight: "Fit Screen"
     * the largest size of the video's shape that fits, "Crop" the smallest that covers, "Stretch"
     * the whole area and "100%" the video's own size. Nothing changes while the video's size is
     * unknown.
     */
    public void resize(int width, int height, int videoWidth, int videoHeight, String mode) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // Casting before dividing keeps the fraction: a 1920x1080 video in 320x470 gives 0.1667
        // and 0.4352, where int division would give 0 and 0.
        float widthScale = (float) width / videoWidth;
        float heightScale = (float) height / videoHeight;
        ViewGroup.LayoutParams params = getLayoutParams();
        if ("Stretch".equals(mode)) {
            params.width = width;
            params.height = height;
        } else if ("100%".equals(mode)) {
            params.width = videoWidth;
            params.height = videoHeight;
        } else {
            // Any mode other than Stretch, 100% and Crop, null included, takes the min branch.
            // With the numbers above, min 0.1667 gives 320x180, and max 0.4352 gives 1920 × 0.4352
            // = 835.6, rounded to 836, by 470.
            float scale = "Crop".equals(mode) ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
            params.width = Math.round(videoWidth * scale);
            params.height = Math.round(videoHeight * scale);
        }
        setLayoutParams(params);
    }

    /**
     * Gives the surface's buffer the video's own size.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        getHolder().setFixedSize(videoWidth, videoHeight);
    }
}
