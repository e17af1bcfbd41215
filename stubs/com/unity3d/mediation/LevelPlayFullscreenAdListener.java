// Stand-in for Unity LevelPlay: the callbacks its interstitial and rewarded ad listeners share.
package com.unity3d.mediation;

public interface LevelPlayFullscreenAdListener {
    void onAdLoaded(LevelPlayAdInfo adInfo);
    void onAdLoadFailed(LevelPlayAdError error);
    void onAdDisplayed(LevelPlayAdInfo adInfo);
    void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo);
    void onAdClicked(LevelPlayAdInfo adInfo);
    void onAdClosed(LevelPlayAdInfo adInfo);
}
