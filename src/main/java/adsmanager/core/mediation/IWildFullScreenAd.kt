package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.internal.CacheRequest

import android.app.Activity

/**
 * One full-screen ad unit of a mediation (interstitial or rewarded). It holds at most one loaded
 * ad: [load] fills it, [show] consumes it.
 */
interface IWildFullScreenAd {
    val adUnitId: String

    /** The loaded ad's revenue per impression, or 0.0 while none is loaded. */
    val revenue: Double
        get() = if (isReady) adInfo?.revenue ?: 0.0 else 0.0

    /** The last loaded ad; kept after it is shown until the next load replaces it. */
    val adInfo: WildAdInfo?

    /** True from a successful load until the ad is shown. */
    val isReady: Boolean

    /**
     * Loads an ad with the bid floor of [request]'s latest attempt and reports the outcome through
     * [IWildFullScreenAdListener.onAdLoaded] or [IWildFullScreenAdListener.onAdLoadFailed].
     */
    fun load(request: CacheRequest, listener: IWildFullScreenAdListener)

    fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity)
}

interface IWildFullScreenAdListener {
    fun onAdLoaded(adInfo: WildAdInfo)
    fun onAdLoadFailed(error: AdError) {}
    fun onAdDisplayed(adInfo: WildAdInfo)
    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)
    fun onAdRewarded(adInfo: WildAdInfo)
    fun onAdClicked(adInfo: WildAdInfo)
    fun onAdClosed(adInfo: WildAdInfo)
}

/** This info with the base eCPM, bid floor and floor history of [request]'s latest attempt. */
internal fun WildAdInfo.withBidFloorOf(request: CacheRequest): WildAdInfo = copy(
    bidFloor = request.bidFloor,
    ecpmBase = request.ecpmBase,
    bidFloorHistory = request.getBidFloorHistory().takeIf { it.isNotEmpty() },
)
