// Stand-in for AppLovin MAX's com.applovin.mediation.MaxMediatedNetworkInfo: a network's name.
package com.applovin.mediation;

public class MaxMediatedNetworkInfo {
    private final String name;

    public MaxMediatedNetworkInfo(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
