// Part of the stand-in for Unity LevelPlay (the LevelPlay SDK is not available here): how the
// stand-in's ads fill. One network answers after a short delay on the main looper; a load before
// LevelPlay has initialized fails. A shown ad closes after SHOW_DURATION_MS.
package com.unity3d.mediation;

import android.os.Handler;
import android.os.Looper;

public final class LevelPlayFill {
    public static final long LOAD_DELAY_MS = 100;
    public static final long SHOW_DURATION_MS = 100;
    static final String NETWORK = "ironSource";

    public interface Result {
        void onLoaded(LevelPlayAdInfo adInfo);

        void onFailed(LevelPlayAdError error);
    }

    private LevelPlayFill() {
    }

    public static void load(String adUnitId, String adFormat, Result result) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!LevelPlay.isInitialized()) {
                result.onFailed(new LevelPlayAdError("LevelPlay is not initialized"));
            } else {
                result.onLoaded(new LevelPlayAdInfo(adUnitId, NETWORK, revenue(adFormat)));
            }
        }, LOAD_DELAY_MS);
    }

    /** Revenue of one impression: a banner pays least, a rewarded ad most. */
    private static double revenue(String adFormat) {
        switch (adFormat) {
            case "banner": return 0.0005;
            case "rewarded": return 0.02;
            default: return 0.01;
        }
    }
}
