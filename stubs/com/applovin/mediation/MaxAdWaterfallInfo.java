// Stand-in for AppLovin MAX's com.applovin.mediation.MaxAdWaterfallInfo: the waterfall a load went
// through.
package com.applovin.mediation;

import java.util.List;

public class MaxAdWaterfallInfo {
    private final String name;
    private final long latencyMillis;
    private final List<MaxNetworkResponseInfo> networkResponses;

    public MaxAdWaterfallInfo(String name, long latencyMillis, List<MaxNetworkResponseInfo> networkResponses) {
        this.name = name;
        this.latencyMillis = latencyMillis;
        this.networkResponses = networkResponses;
    }

    public String getName() { return name; }

    /** The A/B test the waterfall belongs to; the stand-in runs none. */
    public String getTestName() { return null; }

    public long getLatencyMillis() { return latencyMillis; }

    public List<MaxNetworkResponseInfo> getNetworkResponses() { return networkResponses; }
}
