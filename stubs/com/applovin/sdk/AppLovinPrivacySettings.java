// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinPrivacySettings (the AppLovin SDK is not
// available here): the user's consent, kept for the process once given; unset it reads as false.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static volatile boolean hasUserConsent;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }
}
