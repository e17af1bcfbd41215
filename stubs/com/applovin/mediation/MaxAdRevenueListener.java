// Stand-in for AppLovin MAX's com.applovin.mediation.MaxAdRevenueListener: revenue paid for an
// impression.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
