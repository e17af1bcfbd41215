/*
 * Ties one MAX rewarded ad unit to the shared MAX base, with the adapter as the SDK object's ad
 * listener and revenue listener. Load, display, click, hide and revenue events go through the
 * base, and only the reward callback is handled here.
 */
package adsmanager.core.mediation.max

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd

/** One MAX rewarded ad unit; the reward reaches the show's listener before the close. */
class MaxRewardedAdapter(
    adUnitId: String,
    activity: Activity,
    adsAnalytics: IAnalyticsReporter,
) : MaxFullScreenAdapter(adUnitId, AdType.REWARDED, adsAnalytics), MaxRewardedAdListener {
    private val rewardedAd = MaxRewardedAd(adUnitId, activity).apply {
        setListener(this@MaxRewardedAdapter)
        setRevenueListener(this@MaxRewardedAdapter)
    }

    override val isReady: Boolean get() = rewardedAd.isReady

    override fun loadAd() = rewardedAd.loadAd()

    override fun showAd(placementId: String, activity: Activity) = rewardedAd.showAd(placementId, activity)

    /**
     * The MaxReward is not passed on. The show's listener gets only the ad info, and nothing is
     * sent when no show listener is set.
     */
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        showListener?.onAdRewarded(info(ad))
    }
}
