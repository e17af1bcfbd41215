// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkInitializationConfiguration: the SDK key,
// test devices and the ad networks left out of mediation.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final List<String> testDeviceAdvertisingIds;
    private final List<String> excludedAdNetworks;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        testDeviceAdvertisingIds = builder.testDeviceAdvertisingIds;
        excludedAdNetworks = builder.excludedAdNetworks;
    }

    /**
     * Takes only the SDK key, whereas the real builder also takes a Context.
     */
    public static Builder builder(String sdkKey) {
        return new Builder(sdkKey);
    }

    public List<String> getExcludedAdNetworks() {
        return excludedAdNetworks;
    }

    public static class Builder {
        private final String sdkKey;
        private List<String> testDeviceAdvertisingIds = new ArrayList<>();
        private List<String> excludedAdNetworks = new ArrayList<>();

        private Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> ids) {
            testDeviceAdvertisingIds = new ArrayList<>(ids);
            return this;
        }

        public Builder setExcludedAdNetworks(List<String> networks) {
            excludedAdNetworks = new ArrayList<>(networks);
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
