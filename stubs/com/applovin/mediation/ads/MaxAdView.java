// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxAdView (the AppLovin SDK is not available
// here): a banner view. A load fills after a short delay; the impression (revenue paid) counts once
// the view is on screen. While auto-refresh is on (the default), an attached banner reloads every
// REFRESH_MS.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/**
 * Unlike the real SDK, where a banner's refresh rate comes from the ad unit's server-side
 * settings, this stub always refreshes after the fixed REFRESH_MS, and only once an impression has
 * been counted or a load has failed while the view is attached.
 */
public class MaxAdView extends FrameLayout {
    static final long REFRESH_MS = 30_000;

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd pendingImpression;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        main.removeCallbacks(refresh);
        MaxFill.load(getContext(), adUnitId, MaxAdFormat.BANNER, new MaxFill.Result() {
            @Override
            public void onLoaded(MaxAd ad) {
                if (destroyed) return;
                if (listener != null) listener.onAdLoaded(ad);
                pendingImpression = ad;
                countImpression();
            }

            @Override
            public void onFailed(MaxError error) {
                if (destroyed) return;
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                scheduleRefresh();
            }
        });
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        scheduleRefresh();
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        main.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacks(refresh);
        listener = null;
        revenueListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countImpression();
    }

    private void countImpression() {
        MaxAd ad = pendingImpression;
        if (ad == null || !isAttachedToWindow()) return;
        pendingImpression = null;
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        main.removeCallbacks(refresh);
        if (autoRefresh && !destroyed && isAttachedToWindow()) {
            main.postDelayed(refresh, REFRESH_MS);
        }
    }
}
