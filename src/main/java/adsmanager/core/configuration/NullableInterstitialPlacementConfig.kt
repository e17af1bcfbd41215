/*
 * Holds one interstitial placement's settings, where any field may be null, and builds a complete
 * InterstitialPlacementConfig by falling back to a global one. As a kotlinx Serializable class
 * with null defaults, it decodes from input that gives only some keys; absent keys stay null.
 * Every field except enableFallbackToRewarded overrides a member of
 * INullableFullScreenPlacementConfig.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * This is the injectable config, all parameters are nullable and should be
 * replaced with the matching global config values.
 * [toConfig] merges it with the global config to replace all null fields
 */
@Serializable
data class NullableInterstitialPlacementConfig(
    override val enabled: Boolean? = null,

    override val maxImpressionsPerDay: Int? = null,

    override val maxImpressionsPerDayEnabled: Boolean? = null,

    override val enabledOnFirstSession: Boolean? = null,

    override val enabledForPayingUser: Boolean? = null,

    override val triggerWhenBackFromBackground: Boolean? = null,

    override val minTimeOnBackground: Int? = null,

    override val minIntervalBetweenImpressions: Int? = null,

    override val shouldResetImpressionTimer: Boolean? = null,

    override val enableTimerBetweenImpressions: Boolean? = null,

    override val adTypeSwapConfig: AdSwapConfig? = null,

    override val backToBackConfig: BackToBackConfig? = null,

    val enableFallbackToRewarded: Boolean? = null,

    override val delayToShowAd: Int? = null
) : INullableFullScreenPlacementConfig {

    /**
     * Each field uses the Elvis operator, so only null falls back: a local false or 0 still wins.
     * For example, local enabled = false with global true gives false, and local
     * maxImpressionsPerDay = null with global 5 gives 5. The nested adTypeSwapConfig and
     * backToBackConfig are taken whole, not merged field by field. Arguments are positional, so
     * their order must match the InterstitialPlacementConfig constructor, or values of the same
     * type are silently swapped.
     */
    @Suppress("LongMethod", "ComplexMethod")
    fun toConfig(globalInterstitialPlacementConfig: InterstitialPlacementConfig) = InterstitialPlacementConfig(
        enabled ?: globalInterstitialPlacementConfig.enabled,
        maxImpressionsPerDay ?: globalInterstitialPlacementConfig.maxImpressionsPerDay,
        maxImpressionsPerDayEnabled ?: globalInterstitialPlacementConfig.maxImpressionsPerDayEnabled,
        enabledOnFirstSession ?: globalInterstitialPlacementConfig.enabledOnFirstSession,
        enabledForPayingUser ?: globalInterstitialPlacementConfig.enabledForPayingUser,
        triggerWhenBackFromBackground ?: globalInterstitialPlacementConfig.triggerWhenBackFromBackground,
        minTimeOnBackground ?: globalInterstitialPlacementConfig.minTimeOnBackground,
        minIntervalBetweenImpressions ?: globalInterstitialPlacementConfig.minIntervalBetweenImpressions,
        shouldResetImpressionTimer ?: globalInterstitialPlacementConfig.shouldResetImpressionTimer,
        enableTimerBetweenImpressions ?: globalInterstitialPlacementConfig.enableTimerBetweenImpressions,
        adTypeSwapConfig ?: globalInterstitialPlacementConfig.adTypeSwapConfig,
        backToBackConfig ?: globalInterstitialPlacementConfig.backToBackConfig,
        enableFallbackToRewarded ?: globalInterstitialPlacementConfig.enableFallbackToRewarded,
        delayToShowAd ?: globalInterstitialPlacementConfig.delayToShowAd
    )
}
