// Stand-in for Unity Ads 1.x (served by no registry here). There is no ad network, so no video
// is ever ready by itself: only a test's own call to readyVideo makes one. show() then plays it
// at once to the listener.
package com.unity3d.ads.android;

import android.app.Activity;

/**
 * init ignores gameId and never fetches, so onFetchCompleted and onFetchFailed never fire, unlike
 * the real SDK, whose init starts a fetch.
 */
public class UnityAds {

    private static Activity activity;
    private static IUnityAdsListener listener;
    private static Boolean readySkipped; // null: no video ready

    public static void init(Activity a, String gameId, IUnityAdsListener l) {
        activity = a;
        listener = l;
    }

    public static void setListener(IUnityAdsListener l) {
        listener = l;
    }

    public static void changeActivity(Activity a) {
        activity = a;
    }

    public static boolean canShow() {
        return readySkipped != null;
    }

    public static boolean canShowAds() {
        return readySkipped != null;
    }

    public static boolean show() {
        if (readySkipped == null) return false;
        boolean skipped = readySkipped;
        readySkipped = null;
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted("rewarded", skipped);
        listener.onHide();
        return true;
    }

    /** For tests only: the next show() plays a video, watched to its end or skipped. */
    public static void readyVideo(boolean skipped) {
        readySkipped = skipped;
    }
}
