/*
 * Asks the system to let the user's rotation preference decide the given activity's orientation.
 */
package com.elneren.player.hdvideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class PlayerHelper {


    public static void init(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }


}
