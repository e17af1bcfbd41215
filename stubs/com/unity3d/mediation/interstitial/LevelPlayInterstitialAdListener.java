// Stand-in for Unity LevelPlay's com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener.
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayFullscreenAdListener;

/**
 * onAdClicked never fires in this stub; the SDK reports taps through it.
 */
public interface LevelPlayInterstitialAdListener extends LevelPlayFullscreenAdListener {
}
