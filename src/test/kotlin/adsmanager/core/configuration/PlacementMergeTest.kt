/*
 * Checks how per-placement configs with nullable fields are merged over the global interstitial,
 * rewarded and banner configs. A field falls back to the matching global field only when it is
 * null. It also checks how WildAdsConfig picks a per-placement or global config by id and ad type,
 * and how it derives its effective cache config.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** Per-placement configs merged over the globals; every value differs so a swapped field shows. */
class PlacementMergeTest {
    /**
     * Both differ from the AdSwapConfig(false) and BackToBackConfig(false) in the globals, so a
     * nested config dropped in the merge is caught.
     */
    private val swap = AdSwapConfig(true, SwapThresholdType.FIXED)
    private val backToBack = BackToBackConfig(true, adsAmount = 3)
    /**
     * Numeric fields use 11, 13, 14 and 15 here and 21, 23 to 26 below. They are distinct from
     * each other and from the overrides, so a value taken from the wrong field fails equality.
     */
    private val globalInterstitial = InterstitialPlacementConfig(
        true, 11, true, false, true, false, 13, 14, false, true, AdSwapConfig(false), BackToBackConfig(false), true, 15
    )
    private val globalRewarded = RewardedPlacementConfig(
        true, 21, true, false, true, false, 23, 24, false, true, AdSwapConfig(false), BackToBackConfig(false), true, 25, 26
    )
    /**
     * The null here checks that a placement value can fill a field the global leaves empty.
     */
    private val globalBanner = BannerPlacementConfig(true, false, null, BannerAutoPosition.LEFT)

    @Test
    fun nullFieldsTakeTheGlobalAndSetFieldsWinEvenWhenFalseOrZero() {
        assertEquals(globalInterstitial, NullableInterstitialPlacementConfig().toConfig(globalInterstitial))
        // Every boolean is the opposite of the global's and the numbers are 0 to 3, so false and 0
        // must count as set, not as missing.
        val interstitial = InterstitialPlacementConfig(false, 0, false, true, false, true, 1, 2, true, false, swap, backToBack, false, 3)
        assertEquals(interstitial, interstitial.run {
            NullableInterstitialPlacementConfig(enabled, maxImpressionsPerDay, maxImpressionsPerDayEnabled,
                enabledOnFirstSession, enabledForPayingUser, triggerWhenBackFromBackground, minTimeOnBackground,
                minIntervalBetweenImpressions, shouldResetImpressionTimer, enableTimerBetweenImpressions,
                adTypeSwapConfig, backToBackConfig, enableFallbackToRewarded, delayToShowAd)
        }.toConfig(globalInterstitial))

        assertEquals(globalRewarded, NullableRewardedPlacementConfig().toConfig(globalRewarded))
        // Rewarded has one more field than interstitial. Here delayToTriggerRewardCallback is 0
        // against the global 25, and delayToShowAd is 3 against 26.
        val rewarded = RewardedPlacementConfig(false, 0, false, true, false, true, 1, 2, true, false, swap, backToBack, false, 0, 3)
        assertEquals(rewarded, rewarded.run {
            NullableRewardedPlacementConfig(enabled, maxImpressionsPerDay, maxImpressionsPerDayEnabled,
                enabledOnFirstSession, enabledForPayingUser, triggerWhenBackFromBackground, minTimeOnBackground,
                minIntervalBetweenImpressions, shouldResetImpressionTimer, enableTimerBetweenImpressions,
                adTypeSwapConfig, backToBackConfig, enableFallbackToInterstitial, delayToTriggerRewardCallback, delayToShowAd)
        }.toConfig(globalRewarded))

        assertEquals(globalBanner, NullableBannerPlacementConfig().toConfig(globalBanner))
        assertEquals(
            BannerPlacementConfig(false, true, BannerAutoPosition.TOP, BannerAutoPosition.RIGHT),
            NullableBannerPlacementConfig(false, true, BannerAutoPosition.TOP, BannerAutoPosition.RIGHT).toConfig(globalBanner)
        )
    }

    @Test
    fun wildAdsConfigResolvesPlacementsAndCacheConfig() {
        val config = WildAdsConfig(
            mediation = MediationId.HEADLESS,
            globalInterstitialPlacementConfig = globalInterstitial,
            globalRewardedPlacementConfig = globalRewarded,
            globalBannerPlacementConfig = globalBanner,
            interstitialPlacementConfigs = mapOf("menu" to NullableInterstitialPlacementConfig(maxImpressionsPerDay = 2)),
            rewardedPlacementConfigs = mapOf("menu" to NullableRewardedPlacementConfig(delayToShowAd = 7)),
            bannerPlacementConfigs = mapOf("shop" to NullableBannerPlacementConfig(forcedPosition = BannerAutoPosition.TOP)),
        )
        // "menu" is in both fullscreen maps; the AdType decides which map is used, and only the
        // field set there changes.
        assertEquals(globalInterstitial.copy(maxImpressionsPerDay = 2), config.getFullscreenSpecificConfig("menu", AdType.INTERSTITIAL))
        assertEquals(globalRewarded.copy(delayToShowAd = 7), config.getFullscreenSpecificConfig("menu", AdType.REWARDED))
        // A placement with no entry gets the global object itself, checked by identity.
        assertSame(globalInterstitial, config.getFullscreenSpecificConfig("other", AdType.INTERSTITIAL))
        assertSame(globalRewarded, config.getFullscreenSpecificConfig("other", AdType.REWARDED))
        assertEquals(globalBanner.copy(forcedPosition = BannerAutoPosition.TOP), config.getSpecificBannerConfig("shop"))
        assertSame(globalBanner, config.getSpecificBannerConfig("other"))

        val explicit = CacheConfig(strategy = CacheStrategy.SERIAL, maxParallelLoads = 1)
        // An explicit cacheConfig wins over cacheStrategy and is returned as the same instance.
        assertSame(explicit, config.copy(cacheConfig = explicit, cacheStrategy = CacheStrategy.HYBRID).effectiveCacheConfig())
        // Without one, a CacheConfig is built from cacheStrategy with every other field at its
        // default.
        assertEquals(CacheConfig(strategy = CacheStrategy.HYBRID), config.copy(cacheStrategy = CacheStrategy.HYBRID).effectiveCacheConfig())
        // With neither set, the result equals a default CacheConfig.
        assertEquals(CacheConfig(), config.effectiveCacheConfig())
    }
}
