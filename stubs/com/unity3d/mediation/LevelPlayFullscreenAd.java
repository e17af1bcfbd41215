// Stand-in for Unity LevelPlay: what its interstitial and rewarded ad units share. A unit fills
// through LevelPlayFill; a show displays the ad and finishes it after a short delay, and the ad is
// then used up.
package com.unity3d.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class LevelPlayFullscreenAd<L extends LevelPlayFullscreenAdListener> {
    private final String adUnitId;
    private final String format;
    private L listener;
    private volatile LevelPlayAdInfo loaded;

    protected LevelPlayFullscreenAd(String adUnitId, String format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void loadAd() {
        LevelPlayFill.load(adUnitId, format, new LevelPlayFill.Result() {
            @Override
            public void onLoaded(LevelPlayAdInfo adInfo) {
                loaded = adInfo;
                if (listener != null) listener.onAdLoaded(adInfo);
            }

            @Override
            public void onFailed(LevelPlayAdError error) {
                if (listener != null) listener.onAdLoadFailed(error);
            }
        });
    }

    public void showAd(Activity activity, String placementName) {
        Handler main = new Handler(Looper.getMainLooper());
        LevelPlayAdInfo adInfo = loaded;
        loaded = null;
        if (adInfo == null) {
            LevelPlayAdInfo none = new LevelPlayAdInfo(adUnitId, "", 0.0);
            main.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(new LevelPlayAdError("No ad to show"), none);
            });
            return;
        }
        main.post(() -> {
            if (listener != null) listener.onAdDisplayed(adInfo);
        });
        main.postDelayed(() -> {
            if (listener != null) finish(listener, adInfo);
        }, LevelPlayFill.SHOW_DURATION_MS);
    }

    /** Ends a shown ad; a rewarded unit rewards first. */
    protected void finish(L listener, LevelPlayAdInfo adInfo) {
        listener.onAdClosed(adInfo);
    }
}
