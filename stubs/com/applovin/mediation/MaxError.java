// Stand-in for AppLovin MAX's com.applovin.mediation.MaxError: a load or display failure.
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;
    private final MaxAdWaterfallInfo waterfall;

    public MaxError(int code, String message, MaxAdWaterfallInfo waterfall) {
        this.code = code;
        this.message = message;
        this.waterfall = waterfall;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    /** The mediated network's own code; the stand-in's failures come from MAX itself, so 0. */
    public int getMediatedNetworkErrorCode() { return 0; }

    public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
}
