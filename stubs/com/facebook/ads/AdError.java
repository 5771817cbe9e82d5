/*
 * Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that the app
 * calls. Loading shows nothing and fetches nothing; it reports success at once.
 */
package com.facebook.ads;

/** An ad error; the stand-in never reports one. */
public class AdError {
}
