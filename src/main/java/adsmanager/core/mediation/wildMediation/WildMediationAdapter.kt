/*
 * Builds a test mediation whose initialization and ad objects are driven by a WildMediationConfig
 * taken from the ads config. initialize hands internalInitialize to ReliableExecutor, and
 * internalInitialize reports start, failure or success to the analytics reporter, each tagged with
 * id and version and, for failure or success, the start time. The create methods turn the
 * configured ad-unit maps into banner, interstitial and rewarded adapters, all bound to the same
 * Activity.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.app.Activity

import kotlinx.coroutines.delay

class WildMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity
) : IWildMediationAdapter {

    override val id: MediationId = MediationId.TEST_MEDIATION
    override val version: String = "1.0.0-test"

    /**
     * Falls back to WildMediationConfig.DEFAULT when the ads config has no testMediationConfig, so
     * config is never null here.
     */
    private val config: WildMediationConfig = adsConfig.testMediationConfig ?: WildMediationConfig.DEFAULT
    
    override suspend fun initialize() {
        // The lambda answers true only for the two AdError kinds that internalInitialize throws
        // itself; any other error gets false.
        ReliableExecutor.execute(block = { internalInitialize() }) { error, _ ->
            error is AdError.FailedToInitializeMediation || error is AdError.MemoryLimitReached
        }
    }
    
    suspend fun internalInitialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        val startTime = System.currentTimeMillis()
        // The memory check runs before the configured delay, so a low-memory device fails at once
        // instead of waiting first.
        if (memoryMonitor.isMemoryLimitInitReached()) {
            AdError.MemoryLimitReached().also {
                adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, it)
                throw it
            }
        }

        if (config.shouldDelayInitWithFallback()) {
            delay(config.initDelayMsWithFallback())
        }

        // A configured failure still comes after the delay, and the startTime sent with it was
        // taken before that wait.
        if (config.shouldFailInitWithFallback()) {
            AdError.FailedToInitializeMediation("Test mediation configured to fail initialization").also {
                adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, it)
                throw it
            }
        }

        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTime)
    }

    /**
     * Returns null when no banner units are configured; otherwise builds one adapter from the
     * first entry in the map's iteration order.
     */
    override fun createBannerAd(): IWildBannerAd? =
        config.bannerAdUnitsWithFallback().values.firstOrNull()?.let {
            WildBannerAdapter(
                adUnitId = it.adUnitId,
                config = it,
                activity = activity
            )
        }

    /**
     * adUnitId must be a key of the interstitial map; an unknown id makes !! throw
     * NullPointerException.
     */
    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd =
        config.interstitialAdUnitsWithFallback()[adUnitId]!!.let {
            WildInterstitialAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                wildInterstitialAd = WildInterstitialAd(it),
                activity = activity
            )
        }

    /**
     * Builds a fresh adapter and WildInterstitialAd for each configured unit on every call; an
     * empty map yields an empty list.
     */
    override fun createInterstitialAds(): MutableList<IWildFullScreenAd> =
        config.interstitialAdUnitsWithFallback().values.map {
            WildInterstitialAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                wildInterstitialAd = WildInterstitialAd(it),
                activity = activity
            )
        }.toMutableList()

    /**
     * Same lookup rule as createInterstitialAd: an adUnitId missing from the rewarded map throws
     * NullPointerException.
     */
    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd =
        config.rewardedAdUnitsWithFallback()[adUnitId]!!.let {
            WildRewardedAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                wildRewardedAd = WildRewardedAd(it),
                activity = activity
            )
        }

    override fun createRewardedAds(): MutableList<IWildFullScreenAd> =
        config.rewardedAdUnitsWithFallback().values.map {
            WildRewardedAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                wildRewardedAd = WildRewardedAd(it),
                activity = activity
            )
        }.toMutableList()
}
