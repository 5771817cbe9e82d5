/*
 * Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that the app
 * calls. Loading shows nothing and fetches nothing; it reports success at once.
 */
package com.facebook.ads;

public class NativeAd {
    /** What a native ad loads; the app asks for ALL. */
    public enum MediaCacheFlag {
        ALL
    }
}
