/*
 * Holds ad state in static members. ready is volatile, so a value set by onStartSucceeded() on one
 * thread is seen by readers on other threads, and begin() resets InterstitialAds.adShown.
 */
package adstate;

import obsavo.InterstitialAds;

/** The ad SDK's status as the plug-in sees it. */
public final class AdMixStatus {
    /** True once ZenreRia has been initialised (and again after each successful start). */
    public static volatile boolean ready;

    /** A new interstitial show request begins: no ad has been shown for it yet. */
    public static void begin() {
        InterstitialAds.adShown = false;
    }

    public static void onStartSucceeded() {
        ready = true;
    }
}
