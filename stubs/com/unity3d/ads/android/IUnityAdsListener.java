// Stand-in for the Unity Ads 1.x listener (the SDK is served by no registry here): the calls
// that MainActivity takes.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onHide();
    void onShow();
    void onVideoStarted();
    void onVideoCompleted(String rewardItemKey, boolean skipped);
    void onFetchCompleted();
    void onFetchFailed();
}
