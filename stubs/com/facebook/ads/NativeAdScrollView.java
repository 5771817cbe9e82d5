/*
 * Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that the app
 * calls. Loading shows nothing and fetches nothing; it reports success at once.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** The native ad's view: a blank view. */
public class NativeAdScrollView extends View {
    /**
     * Ignores the manager and type and draws nothing, whereas the SDK's view shows the manager's
     * ads.
     */
    public NativeAdScrollView(Context context, NativeAdsManager nativeAdsManager, NativeAdView.Type type) {
        super(context);
    }
}
