/*
 * Wraps one LevelPlay rewarded ad unit for the shared LevelPlay full-screen base. The SDK object
 * is created with the unit id, and its listener forwards every SDK callback to the base's handler
 * for the same event. Readiness, loading and showing go straight to the SDK object.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType

import android.app.Activity

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

/** One LevelPlay rewarded ad unit; the reward reaches the show's listener before the close. */
class LevelPlayRewardedAdapter(
    adUnitId: String,
    adsAnalytics: IAnalyticsReporter,
) : LevelPlayFullScreenAdapter(adUnitId, AdType.REWARDED, adsAnalytics) {
    private val rewardedAd = LevelPlayRewardedAd(adUnitId).apply {
        setListener(object : LevelPlayRewardedAdListener {
            override fun onAdLoaded(adInfo: LevelPlayAdInfo) = onLoaded(adInfo)

            override fun onAdLoadFailed(error: LevelPlayAdError) = onLoadFailed(error)

            override fun onAdDisplayed(adInfo: LevelPlayAdInfo) = onDisplayed(adInfo)

            override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) =
                onDisplayFailed(error, adInfo)

            override fun onAdClicked(adInfo: LevelPlayAdInfo) = onClicked(adInfo)

            // The LevelPlayReward argument is dropped here, so only the ad info reaches onRewarded
            // and the reward's own contents are not passed on.
            override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) = onRewarded(adInfo)

            override fun onAdClosed(adInfo: LevelPlayAdInfo) = onClosed(adInfo)
        })
    }

    override val isReady: Boolean get() = rewardedAd.isAdReady

    override fun loadAd() = rewardedAd.loadAd()

    /**
     * The SDK takes the activity first and the placement second, the reverse of this method's
     * parameter order.
     */
    override fun showAd(placementId: String, activity: Activity) = rewardedAd.showAd(activity, placementId)
}
