/*
 * Reads pixel sizes from the display: getWidth and getHeight come from the resources'
 * DisplayMetrics, the area the app may draw in, and the getScreen methods come from
 * getRealMetrics, which adds the system bars. The unit argument never changes the result.
 */
package com.elneren.player.hdvideo.VideoPlayer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The display's size. "pixel" is the only unit that the player asks for, and the sizes are in
 * pixels.
 */
public class DisplaySize {

    /**
     * The width of the area that the app draws in.
     */
    public static int getWidth(Context context, String unit) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context, String unit) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The whole screen's width, system bars included.
     */
    public static int getScreenWidth(Context context, String unit) {
        return realMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context, String unit) {
        return realMetrics(context).heightPixels;
    }

    /**
     * getRealMetrics fills a DisplayMetrics that the caller makes, so a fresh object is built on
     * every call and nothing is shared between calls.
     */
    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
