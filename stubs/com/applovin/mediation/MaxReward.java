// Stand-in for AppLovin MAX's com.applovin.mediation.MaxReward: the reward a rewarded ad grants; no
// member is read.
package com.applovin.mediation;

public class MaxReward {
}
