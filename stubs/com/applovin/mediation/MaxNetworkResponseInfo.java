// Stand-in for AppLovin MAX's com.applovin.mediation.MaxNetworkResponseInfo: one network's answer in
// a waterfall.
package com.applovin.mediation;

public class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    private final MaxMediatedNetworkInfo mediatedNetwork;
    private final AdLoadState adLoadState;
    private final MaxError error;
    private final long latencyMillis;
    private final boolean bidding;

    public MaxNetworkResponseInfo(MaxMediatedNetworkInfo mediatedNetwork, AdLoadState adLoadState, MaxError error,
                                  long latencyMillis, boolean bidding) {
        this.mediatedNetwork = mediatedNetwork;
        this.adLoadState = adLoadState;
        this.error = error;
        this.latencyMillis = latencyMillis;
        this.bidding = bidding;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() { return mediatedNetwork; }

    public AdLoadState getAdLoadState() { return adLoadState; }

    public MaxError getError() { return error; }

    public long getLatencyMillis() { return latencyMillis; }

    public boolean isBidding() { return bidding; }
}
