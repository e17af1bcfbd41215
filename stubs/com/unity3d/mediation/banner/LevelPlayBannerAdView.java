// Stand-in for Unity LevelPlay's com.unity3d.mediation.banner.LevelPlayBannerAdView (the LevelPlay SDK
// is not available here): a banner view. A load fills through LevelPlayFill (the ad info carries
// its revenue); the display counts once the view is on screen. While auto-refresh is not paused,
// an attached banner reloads every REFRESH_MS.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayFill;

public class LevelPlayBannerAdView extends FrameLayout {
    static final long REFRESH_MS = 60_000;

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private LevelPlayBannerAdViewListener listener;
    private LevelPlayAdInfo pendingDisplay;
    private boolean paused;
    private boolean destroyed;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        float density = context.getResources().getDisplayMetrics().density;
        // Nothing is drawn in this stub, unlike the SDK, which puts the ad's content in the view;
        // only the size is reserved, so 320 dp at density 2.0 gives a 640 px minimum width.
        setMinimumWidth(Math.round(config.getAdSize().getWidth() * density));
        setMinimumHeight(Math.round(config.getAdSize().getHeight() * density));
    }

    /**
     * This stub never calls onAdClicked or onAdDisplayFailed, since it shows no ad and takes no
     * taps, unlike the SDK, which reports clicks and display failures through them.
     */
    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.removeCallbacks(refresh);
        LevelPlayFill.load(adUnitId, "banner", new LevelPlayFill.Result() {
            @Override
            public void onLoaded(LevelPlayAdInfo adInfo) {
                if (destroyed) return;
                if (listener != null) listener.onAdLoaded(adInfo);
                pendingDisplay = adInfo;
                countDisplay();
            }

            @Override
            public void onFailed(LevelPlayAdError error) {
                if (destroyed) return;
                if (listener != null) listener.onAdLoadFailed(error);
                scheduleRefresh();
            }
        });
    }

    public void pauseAutoRefresh() {
        paused = true;
        main.removeCallbacks(refresh);
    }

    public void resumeAutoRefresh() {
        paused = false;
        scheduleRefresh();
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacks(refresh);
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countDisplay();
    }

    private void countDisplay() {
        LevelPlayAdInfo adInfo = pendingDisplay;
        if (adInfo == null || !isAttachedToWindow()) return;
        pendingDisplay = null;
        if (listener != null) listener.onAdDisplayed(adInfo);
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        main.removeCallbacks(refresh);
        if (!paused && !destroyed && isAttachedToWindow()) {
            main.postDelayed(refresh, REFRESH_MS);
        }
    }

    /** The banner's settings: its size. */
    public static class Config {
        private final LevelPlayAdSize adSize;

        private Config(LevelPlayAdSize adSize) {
            this.adSize = adSize;
        }

        public LevelPlayAdSize getAdSize() { return adSize; }

        public static class Builder {
            private LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Config build() {
                return new Config(adSize);
            }
        }
    }
}
