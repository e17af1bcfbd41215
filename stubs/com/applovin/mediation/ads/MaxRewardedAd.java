// Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxRewardedAd: a rewarded ad unit that
// rewards the user before it closes (the rest of the behaviour is in MaxFullscreenAd).
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends MaxFullscreenAd {
    private MaxRewardedAdListener listener;

    public MaxRewardedAd(String adUnitId, Context context) {
        super(adUnitId, context, MaxAdFormat.REWARDED);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
        setAdListener(listener);
    }

    @Override
    void onBeforeHidden(MaxAd ad) {
        if (listener != null) listener.onUserRewarded(ad, new MaxReward());
    }
}
