// Stand-in for Unity LevelPlay's com.unity3d.mediation.rewarded.LevelPlayReward: the reward a
// rewarded ad grants; no member is read.
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
}
