/*
 * Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that the app
 * calls. Loading shows nothing and fetches nothing; it reports success at once.
 */
package com.facebook.ads;

import android.content.Context;

/** A native ad for a placement id. */
public class o {
    private a listener;

    public o(Context context, String placementId, int count) {
    }

    /** Sets the load listener. */
    public void a(a listener) {
        this.listener = listener;
    }

    /** Loads the ad: the stand-in reports it loaded. */
    public void a(k.b what) {
        if (listener != null) {
            listener.a();
        }
    }

    public interface a {
        /** The ad is loaded. */
        void a();

        /** Loading failed. */
        void a(c error);
    }
}
