// Stand-in for AppLovin MAX's com.applovin.mediation.MaxRewardedAdListener: a rewarded ad's
// callbacks.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
