// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkSettings: only the verbose-logging switch.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }
}
