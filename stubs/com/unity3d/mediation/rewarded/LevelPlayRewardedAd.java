// Stand-in for Unity LevelPlay's com.unity3d.mediation.rewarded.LevelPlayRewardedAd: a rewarded ad
// unit (see LevelPlayFullscreenAd) that rewards the user before it closes.
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullscreenAd;

public class LevelPlayRewardedAd extends LevelPlayFullscreenAd<LevelPlayRewardedAdListener> {
    public LevelPlayRewardedAd(String adUnitId) {
        super(adUnitId, "rewarded");
    }

    @Override
    protected void finish(LevelPlayRewardedAdListener listener, LevelPlayAdInfo adInfo) {
        listener.onAdRewarded(new LevelPlayReward(), adInfo);
        super.finish(listener, adInfo);
    }
}
