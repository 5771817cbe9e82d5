/*
 * Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that the app
 * calls. Loading shows nothing and fetches nothing; it reports success at once.
 */
package com.facebook.ads;

import android.content.Context;

/** Native ads for a placement id. */
public class NativeAdsManager {
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int count) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads the ads: the stand-in reports them loaded. */
    public void loadAds(NativeAd.MediaCacheFlag flag) {
        // Reports success at once inside loadAds and never calls onAdError; the SDK fetches over
        // the network and calls back later.
        if (listener != null) {
            listener.onAdsLoaded();
        }
    }

    public interface Listener {
        /** The ads are loaded. */
        void onAdsLoaded();

        /** Loading failed. */
        void onAdError(AdError error);
    }
}
