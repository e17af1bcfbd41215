// Stand-in for Unity LevelPlay's com.unity3d.mediation.LevelPlay (the LevelPlay SDK is not available
// here): initialization with an app key, completing on the main looper. An empty app key fails, as
// the SDK cannot start without one. The user's consent is kept for the process once given.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LevelPlay {
    private static volatile boolean initialized;
    private static volatile Boolean consent;

    public static String getSdkVersion() {
        return "stub-8";
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setConsent(boolean consent) {
        LevelPlay.consent = consent;
    }

    /** Stand-in only, for tests: the consent last given, null if none. */
    public static Boolean getConsent() {
        return consent;
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.getAppKey() == null || request.getAppKey().isEmpty()) {
                listener.onInitFailed(new LevelPlayInitError("Missing app key"));
                return;
            }
            initialized = true;
            listener.onInitSuccess(new LevelPlayConfiguration());
        });
    }
}
