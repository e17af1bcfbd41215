// Part of the stand-in for AppLovin MAX's com.applovin.mediation.ads (the AppLovin SDK is not
// available here): how the stand-in fills a load. One network answers, after a short delay on the
// main looper; a load before the SDK has initialized fails, and a network left out at
// initialization does not fill.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

final class MaxFill {
    static final long LOAD_DELAY_MS = 100;
    static final String NETWORK = "AppLovin";

    interface Result {
        void onLoaded(MaxAd ad);

        void onFailed(MaxError error);
    }

    private MaxFill() {
    }

    static void load(Context context, String adUnitId, MaxAdFormat format, Result result) {
        long start = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            if (!sdk.isInitialized()) {
                result.onFailed(new MaxError(-1, "AppLovin SDK is not initialized", null));
                return;
            }
            long latency = SystemClock.uptimeMillis() - start;
            if (sdk.getSettings().isVerboseLoggingEnabled()) {
                Log.d("AppLovinSdk", "load " + format.getLabel() + " " + adUnitId + " after " + latency + " ms");
            }
            boolean excluded = sdk.getInitializationConfiguration().getExcludedAdNetworks().contains(NETWORK);
            MaxNetworkResponseInfo response = new MaxNetworkResponseInfo(new MaxMediatedNetworkInfo(NETWORK),
                    excluded ? MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED
                            : MaxNetworkResponseInfo.AdLoadState.AD_LOADED, null, latency, true);
            MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo("Default", latency, Collections.singletonList(response));
            if (excluded) {
                result.onFailed(new MaxError(204, "No fill", waterfall));
            } else {
                result.onLoaded(new MaxAd(adUnitId, format, NETWORK, revenue(format), waterfall));
            }
        }, LOAD_DELAY_MS);
    }

    /** Revenue of one impression: a banner pays least, a rewarded ad most. */
    private static double revenue(MaxAdFormat format) {
        if (format == MaxAdFormat.BANNER) return 0.0005;
        return format == MaxAdFormat.REWARDED ? 0.02 : 0.01;
    }
}
