/*
 * Holds the interstitial placement settings as serializable defaults behind
 * IFullScreenPlacementConfig, plus enableFallbackToRewarded, which is outside that interface.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats every field here as optional because each has a default, so a
 * missing key takes the default: input without maxImpressionsPerDay decodes to 10.
 */
@Serializable
data class InterstitialPlacementConfig(
    override val enabled: Boolean = true,
    override val maxImpressionsPerDay: Int = 10,
    override val maxImpressionsPerDayEnabled: Boolean = false,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = true,
    override val triggerWhenBackFromBackground: Boolean = false,
    override val minTimeOnBackground: Int = 120,
    override val minIntervalBetweenImpressions: Int = 10,
    override val shouldResetImpressionTimer: Boolean = true,
    override val enableTimerBetweenImpressions: Boolean = false,
    override val adTypeSwapConfig: AdSwapConfig = AdSwapConfig(false),
    override val backToBackConfig: BackToBackConfig = BackToBackConfig(false),
    val enableFallbackToRewarded: Boolean = false,
    override val delayToShowAd: Int = 0,
): IFullScreenPlacementConfig
