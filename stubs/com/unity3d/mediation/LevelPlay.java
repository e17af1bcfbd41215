// Stand-in for Unity LevelPlay's com.unity3d.mediation.LevelPlay (the LevelPlay SDK is not available
// here): initialization with an app key, completing on the main looper. An empty app key fails, as
// the SDK cannot start without one.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LevelPlay {
    private static volatile boolean initialized;

    public static String getSdkVersion() {
        return "stub-8";
    }

    public static boolean isInitialized() {
        return initialized;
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
