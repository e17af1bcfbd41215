// Stand-in for Unity LevelPlay's com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener.
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullscreenAdListener;

public interface LevelPlayRewardedAdListener extends LevelPlayFullscreenAdListener {
    void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo);
}
