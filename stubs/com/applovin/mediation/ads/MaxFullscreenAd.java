// Part of the stand-in for AppLovin MAX's full-screen ads (MaxInterstitialAd, MaxRewardedAd): load,
// readiness and show. A show displays the ad, pays its revenue, lets the subclass reward, and closes
// it after a short delay; the ad is then used up.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class MaxFullscreenAd {
    static final long SHOW_DURATION_MS = 100;

    private final String adUnitId;
    private final Context context;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, Context context, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.context = context;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        MaxFill.load(context, adUnitId, format, new MaxFill.Result() {
            @Override
            public void onLoaded(MaxAd ad) {
                loadedAd = ad;
                if (listener != null) listener.onAdLoaded(ad);
            }

            @Override
            public void onFailed(MaxError error) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    /**
     * The activity is ignored and nothing is drawn. In the real SDK the ad stays on screen until
     * the user closes it, but this stub hides it by itself after SHOW_DURATION_MS.
     */
    public void showAd(String placement, Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        MaxAd ad = loadedAd;
        if (ad == null) {
            MaxAd none = new MaxAd(adUnitId, format, "", 0.0, null);
            main.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(none, new MaxError(-24, "Ad is not ready", null));
            });
            return;
        }
        loadedAd = null;
        ad.setPlacement(placement);
        main.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        main.postDelayed(() -> {
            onBeforeHidden(ad);
            if (listener != null) listener.onAdHidden(ad);
        }, SHOW_DURATION_MS);
    }

    /** Runs just before the ad closes. */
    void onBeforeHidden(MaxAd ad) {
    }
}
