// Stand-in for AppLovin MAX's com.applovin.mediation.MaxAd (the AppLovin SDK is not available
// here): a filled ad with the getters the MAX adapters and MaxExtensions read.
package com.applovin.mediation;

public class MaxAd {
    private static int creativeCount;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final double revenue;
    private final String creativeId;
    private final MaxAdWaterfallInfo waterfall;
    private volatile String placement;

    public MaxAd(String adUnitId, MaxAdFormat format, String networkName, double revenue, MaxAdWaterfallInfo waterfall) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.revenue = revenue;
        this.waterfall = waterfall;
        creativeId = "creative-" + (++creativeCount);
    }

    public MaxAdFormat getFormat() { return format; }

    public String getAdUnitId() { return adUnitId; }

    public String getNetworkName() { return networkName; }

    /** The network's own unit id; the stand-in has none. */
    public String getNetworkPlacement() { return null; }

    /** The placement passed to show. */
    public String getPlacement() { return placement; }

    /** Stand-in only: the show keeps its placement on the ad. */
    public void setPlacement(String placement) { this.placement = placement; }

    public String getCreativeId() { return creativeId; }

    public double getRevenue() { return revenue; }

    public String getRevenuePrecision() { return "exact"; }

    public String getDspName() { return null; }

    public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
}
