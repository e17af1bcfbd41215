/*
 * Tests rules in SwapAdStrategy and WildFullScreenAdCacheController that need no loading. These
 * are when a higher-revenue ad may replace the placement's ad, which ads may be offered for a
 * swap, and the retry delay per attempt under the SERIAL and HYBRID cache strategies. Dependencies
 * the rules must not touch are proxies that throw on any call, so a hidden use fails the test.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.SwapThresholdType.FIXED
import adsmanager.core.configuration.SwapThresholdType.PERCENTAGE
import adsmanager.core.configuration.SwapThresholdType.PERCENTAGE_AND_FIXED
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.BidFloorCalculator
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.mediation.strategies.SwapAdStrategy
import android.app.Activity
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test

/** The pure rules under the full-screen jobs: swap thresholds and eligibility, retry delays. */
class FullScreenRulesTest {
    private inline fun <reified T : Any> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
            throw AssertionError("unexpected ${m.name}")
        } as T

    /**
     * A ready ad with a fixed revenue; a null network leaves adInfo null, and load and show do
     * nothing.
     */
    private class Ad(
        override val adUnitId: String,
        override val revenue: Double,
        network: AdNetwork? = AdNetwork.VUNGLE,
    ) : IWildFullScreenAd {
        override val isReady = true
        override val adInfo = network?.let { WildAdInfo(adNetwork = it, revenue = revenue, adUnitId = adUnitId) }
        override fun load(request: CacheRequest, listener: IWildFullScreenAdListener) = Unit
        override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) = Unit
    }

    /**
     * An interstitial cache with no ad units on an Unconfined scope; only the CacheConfig varies
     * between tests.
     */
    private fun cache(config: CacheConfig = CacheConfig()) =
        WildFullScreenAdCacheController(
            AdType.INTERSTITIAL, emptyList(), MediationId.HEADLESS, config, unused(), BidFloorCalculator(), unused(),
            LoadTimelineRecorder(), null, CoroutineScope(Dispatchers.Unconfined),
        )

    private val swap = SwapAdStrategy(WildAdsConfig(MediationId.HEADLESS), unused(), cache(), cache())

    @Test
    fun aSwapNeedsStrictlyMoreThanEveryThresholdOfItsType() {
        // With placement revenue 1.0 the percentage threshold is 1.2 and the fixed one 1.5 (1.1 with fixed 0.1).
        fun swaps(type: SwapThresholdType, alternative: Double, fixed: Double = 0.5, placement: Double = 1.0) =
            swap.shouldSwapAd(AdSwapConfig(true, type, fixed, 0.2), placement, alternative)
        // PERCENTAGE_AND_FIXED needs both thresholds: 1.45 clears 1.2 but not 1.5, and 1.15 clears
        // the fixed 1.1 but not 1.2. A placement revenue of 0 makes the percentage threshold 0. A
        // fixed margin of 0 still fails at an equal revenue of 1.0, since the comparison is
        // strict.
        assertEquals(
            listOf(true, false, true, false, false, false, true, true, false),
            listOf(
                swaps(PERCENTAGE, 1.25), swaps(PERCENTAGE, 1.15), swaps(FIXED, 1.55), swaps(FIXED, 1.45),
                swaps(PERCENTAGE_AND_FIXED, 1.45), swaps(PERCENTAGE_AND_FIXED, 1.15, fixed = 0.1),
                swaps(PERCENTAGE_AND_FIXED, 1.55), swaps(PERCENTAGE, 0.01, placement = 0.0), swaps(FIXED, 1.0, fixed = 0.0),
            ),
        )
    }

    @Test
    fun blockedNetworksAndAdsWithoutInfoAreNotEligibleForASwap() {
        val ads = listOf(Ad("a", 3.0, AdNetwork.UNITY_ADS), Ad("b", 2.0, network = null), Ad("c", 1.0), Ad("d", 0.5))
        val config = AdSwapConfig(true, blockedAdNetworkNames = listOf("Unity Ads"))
        // "a" is dropped through the blocked name "Unity Ads" and "b" for having no ad info; "c"
        // and "d" stay in input order.
        assertEquals(listOf("c", "d"), swap.getEligibleAdUnitsForSwap(config, ads).map { it.adUnitId })
    }

    @Test
    fun retryDelaysBackOffPerStrategyUpToTheirCaps() {
        val backoff = cache(CacheConfig(strategy = CacheStrategy.SERIAL, retryBaseDelayMs = 100, retryMaxDelayMs = 1000))
        // Doubling from 100 gives 100, 200, 400 and 800, then 1600 is capped to 1000. Attempt 64
        // still gives the cap, so the doubling must not wrap at large attempt numbers.
        assertEquals(listOf(100L, 200L, 400L, 800L, 1000L, 1000L), listOf(1, 2, 3, 4, 5, 64).map(backoff::retryDelayMs))
        val hybrid = CacheConfig(
            strategy = CacheStrategy.HYBRID, hybridImmediateRetryWindow = 2, retryShortDelayMs = 50,
            hybridRetryBaseDelayMs = 300, hybridRetryMaxDelayMs = 1000,
        )
        // Attempts within the window of 2 use the short 50 ms delay. After the window, doubling
        // restarts at the hybrid base: 300, then 600, and 1200 is capped to 1000.
        assertEquals(listOf(50L, 50L, 300L, 600L, 1000L), (1..5).map(cache(hybrid)::retryDelayMs))
        // With hybridFixedRetryDelayMs at 0, attempt 2, still in the window, waits 0 ms instead of
        // 50.
        assertEquals(0L, cache(hybrid.copy(hybridFixedRetryDelayMs = 0)).retryDelayMs(2))
    }
}
