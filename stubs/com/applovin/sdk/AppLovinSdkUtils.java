// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkUtils: the two helpers the banner adapter
// sizes its view with.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    /** A device whose smallest screen width is 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
