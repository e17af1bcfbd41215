/*
 * Simulates full-screen ads for the headless test mediation, with no SDK behind them. Both load
 * and show return at once and finish on a coroutine of the given scope, reporting through the
 * listener they were handed. A successful load sets adInfo and isReady, and show clears isReady
 * before its coroutine starts, so one load allows one show. The two final classes only fix whether
 * the ad is rewarded.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.withBidFloorOf

import android.app.Activity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A full-screen test ad without UI. Loading and showing follow the unit's delay and fail switches;
 * a show that succeeds reports displayed, then rewarded for rewarded ads, then closed.
 */
abstract class HeadlessFullScreenAdapter(
    adUnitConfig: AdUnitConfig,
    private val config: WildAdUnitConfig,
    private val scope: CoroutineScope,
    private val rewarded: Boolean,
) : IWildFullScreenAd {
    override val adUnitId: String = adUnitConfig.adUnitId

    @Volatile
    final override var adInfo: WildAdInfo? = null
        private set

    @Volatile
    final override var isReady: Boolean = false
        private set

    private val kind: String get() = if (rewarded) "rewarded" else "interstitial"

    /**
     * A failed load reports to the listener only; isReady and adInfo keep whatever an earlier
     * successful load set.
     */
    override fun load(request: CacheRequest, listener: IWildFullScreenAdListener) {
        scope.launch {
            if (config.shouldDelayLoadWithFallback()) {
                delay(config.loadDelayMsWithFallback())
            }
            if (config.shouldFailLoadWithFallback()) {
                listener.onAdLoadFailed(AdError.FailedToLoad("Test mediation configured to fail $kind load"))
                return@launch
            }
            // The info carries the bid floor of this request.
            val info = getWildAdInfo(config).withBidFloorOf(request)
            adInfo = info
            // Set before onAdLoaded, so a listener that checks isReady right away, as the cache
            // controller does after a success, sees the ad ready.
            isReady = true
            listener.onAdLoaded(info)
        }
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        val info = adInfo
        if (!isReady || info == null) {
            // Reported at once on the caller's thread; when nothing was ever loaded, an info is
            // built from the config.
            listener.onAdDisplayFailed(AdError.AdNotReady(), info ?: getWildAdInfo(config))
            return
        }
        // The ad is used up by the attempt, whether or not it displays.
        isReady = false
        // Because isReady is already false, a second show made before this coroutine runs takes
        // the not-ready branch.
        scope.launch {
            if (config.shouldDelayShowWithFallback()) {
                delay(config.showDelayMsWithFallback())
            }
            if (config.shouldFailShowWithFallback()) {
                listener.onAdDisplayFailed(AdError.AdPresentationFailed("Test mediation configured to fail $kind show"), info)
                // A failed show reports only the display failure, never closed.
                return@launch
            }
            listener.onAdDisplayed(info)
            if (rewarded) listener.onAdRewarded(info)
            listener.onAdClosed(info)
        }
    }
}

class HeadlessInterstitialAdapter(adUnitConfig: AdUnitConfig, config: WildAdUnitConfig, scope: CoroutineScope) :
    HeadlessFullScreenAdapter(adUnitConfig, config, scope, rewarded = false)

class HeadlessRewardedAdapter(adUnitConfig: AdUnitConfig, config: WildAdUnitConfig, scope: CoroutineScope) :
    HeadlessFullScreenAdapter(adUnitConfig, config, scope, rewarded = true)
