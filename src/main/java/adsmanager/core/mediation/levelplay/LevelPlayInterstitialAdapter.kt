/*
 * Wraps one LevelPlayInterstitialAd: load and show from the base class reach this SDK object, and
 * its callbacks come back through the base class's handlers to the stored load and show listeners.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType

import android.app.Activity

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

/** One LevelPlay interstitial ad unit. */
class LevelPlayInterstitialAdapter(
    adUnitId: String,
    adsAnalytics: IAnalyticsReporter,
) : LevelPlayFullScreenAdapter(adUnitId, AdType.INTERSTITIAL, adsAnalytics) {
    /**
     * The listener is set once, when the adapter is built, so the callbacks of every later load
     * and show go through it.
     */
    private val interstitialAd = LevelPlayInterstitialAd(adUnitId).apply {
        setListener(object : LevelPlayInterstitialAdListener {
            override fun onAdLoaded(adInfo: LevelPlayAdInfo) = onLoaded(adInfo)

            override fun onAdLoadFailed(error: LevelPlayAdError) = onLoadFailed(error)

            override fun onAdDisplayed(adInfo: LevelPlayAdInfo) = onDisplayed(adInfo)

            override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) =
                onDisplayFailed(error, adInfo)

            override fun onAdClicked(adInfo: LevelPlayAdInfo) = onClicked(adInfo)

            override fun onAdClosed(adInfo: LevelPlayAdInfo) = onClosed(adInfo)
        })
    }

    /**
     * Read from the SDK on each access, so a shown ad stops being ready without any flag kept
     * here.
     */
    override val isReady: Boolean get() = interstitialAd.isAdReady

    override fun loadAd() = interstitialAd.loadAd()

    /**
     * The SDK takes the activity first, then the placement.
     */
    override fun showAd(placementId: String, activity: Activity) = interstitialAd.showAd(activity, placementId)
}
