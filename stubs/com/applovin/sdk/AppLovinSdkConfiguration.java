// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkConfiguration: the type handed to the
// initialization listener; no member is read.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
