/*
 * Ties one MAX interstitial ad unit to the shared MAX base. The adapter registers itself as the
 * SDK object's ad listener and revenue listener, so the base's callbacks handle loads, shows and
 * revenue. Readiness, loading and showing pass straight to the SDK.
 */
package adsmanager.core.mediation.max

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType

import android.app.Activity

import com.applovin.mediation.ads.MaxInterstitialAd

/** One MAX interstitial ad unit. */
class MaxInterstitialAdapter(
    adUnitId: String,
    activity: Activity,
    adsAnalytics: IAnalyticsReporter,
) : MaxFullScreenAdapter(adUnitId, AdType.INTERSTITIAL, adsAnalytics) {
    private val interstitialAd = MaxInterstitialAd(adUnitId, activity).apply {
        setListener(this@MaxInterstitialAdapter)
        setRevenueListener(this@MaxInterstitialAdapter)
    }

    override val isReady: Boolean get() = interstitialAd.isReady

    override fun loadAd() = interstitialAd.loadAd()

    override fun showAd(placementId: String, activity: Activity) = interstitialAd.showAd(placementId, activity)
}
