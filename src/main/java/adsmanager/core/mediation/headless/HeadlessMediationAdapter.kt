package adsmanager.core.mediation.headless

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Headless test implementation that simulates ad behavior without UI.
 *
 * Ad units and timing come from the test mediation configuration, or from the default
 * configuration when none is provided.
 */
class HeadlessMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
) : IWildMediationAdapter {
    override val id: MediationId = MediationId.HEADLESS
    override val version: String = "1.0.0-test"

    /**
     * Resolved once per adapter; a missing test config means every lookup below uses the default
     * units and timing.
     */
    private val config = adsConfig.testMediationConfig ?: WildMediationConfig.DEFAULT

    /**
     * Initializes the headless test mediation adapter.
     *
     * If the config asks for an init delay, this waits that long before completing.
     * If the config asks for init to fail, this throws FailedToInitializeMediation.
     * Otherwise completes immediately.
     */
    override suspend fun initialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        // Taken before the delay, so the durations reported to analytics include the configured
        // init delay.
        val startTimeMillis = System.currentTimeMillis()

        if (config.shouldDelayInitWithFallback()) {
            delay(config.initDelayMsWithFallback())
        }

        // Checked after the delay, so a configured failure still waits out the init delay before
        // throwing.
        if (config.shouldFailInitWithFallback()) {
            val exception = AdError.FailedToInitializeMediation(
                "Test mediation configured to fail initialization",
            )
            // Reported before the throw so the failure reaches analytics even though the caller
            // only sees the exception.
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTimeMillis, exception)
            throw exception
        }

        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTimeMillis)
    }

    /**
     * Creates a test banner ad from the first configured banner unit, or the first default unit if none configured.
     *
     * @return null if no banner units are configured
     */
    override fun createBannerAd(): IWildBannerAd? {
        // Which unit is first follows the map's iteration order; an empty map yields null rather
        // than an exception.
        return config.bannerAdUnitsWithFallback().values.firstOrNull()?.let {
            HeadlessBannerAdapter(
                adUnitId = it.adUnitId,
                config = it,
                context = context,
                scope = scope,
            )
        }
    }

    /**
     * Creates a single test interstitial ad for the specified ad unit ID.
     *
     * @param adUnitId The ad unit identifier to look up in the configuration or in the default configuration
     *
     * @throws NullPointerException if the adUnitId is not found in the configuration
     */
    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd {
        return config.interstitialAdUnitsWithFallback()[adUnitId]!!.let {
            HeadlessInterstitialAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                scope = scope,
            )
        }
    }

    /**
     * Creates test interstitial ads from all configured units (including defaults if no custom units exist).
     */
    override fun createInterstitialAds(): MutableList<IWildFullScreenAd> {
        // One adapter per unit, all sharing this adapter's scope; an empty unit map gives an empty
        // list.
        return config.interstitialAdUnitsWithFallback().values.map {
            HeadlessInterstitialAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                scope = scope,
            )
        }.toMutableList()
    }

    /**
     * Creates a single test rewarded ad for the specified ad unit ID.
     *
     * @param adUnitId The ad unit identifier to look up in the config or in the default config
     */
    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd {
        // An id missing from the rewarded units throws NullPointerException here, same as for
        // interstitials.
        return config.rewardedAdUnitsWithFallback()[adUnitId]!!.let {
            HeadlessRewardedAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                scope = scope,
            )
        }
    }

    /**
     * Creates test rewarded ads from all configured units (including defaults if no custom units exist).
     */
    override fun createRewardedAds(): MutableList<IWildFullScreenAd> {
        return config.rewardedAdUnitsWithFallback().values.map {
            HeadlessRewardedAdapter(
                adUnitConfig = AdUnitConfig(it.adUnitId),
                config = it,
                scope = scope,
            )
        }.toMutableList()
    }
}
