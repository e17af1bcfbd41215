// Stand-in for Unity LevelPlay's com.unity3d.mediation.interstitial.LevelPlayInterstitialAd: an
// interstitial ad unit. It fills through LevelPlayFill; a show displays the ad and closes it after a
// short delay, and the ad is then used up.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFill;

public class LevelPlayInterstitialAd {
    private final String adUnitId;
    private LevelPlayInterstitialAdListener listener;
    private volatile LevelPlayAdInfo loaded;

    public LevelPlayInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return loaded != null;
    }

    public void loadAd() {
        LevelPlayFill.load(adUnitId, "interstitial", new LevelPlayFill.Result() {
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
            if (listener != null) listener.onAdClosed(adInfo);
        }, LevelPlayFill.SHOW_DURATION_MS);
    }
}
