/*
 * Holds the rewarded placement settings as an immutable, serializable data class. Every field has
 * a default, so a config with no values still yields a complete instance.
 * enableFallbackToInterstitial and delayToTriggerRewardCallback are declared here, while the other
 * fields override IFullScreenPlacementConfig members.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, any property missing from the decoded input takes its constructor
 * default instead of failing.
 */
@Serializable
data class RewardedPlacementConfig(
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
    val enableFallbackToInterstitial: Boolean = false,
    val delayToTriggerRewardCallback: Int = 0,
    override val delayToShowAd: Int = 0
) : IFullScreenPlacementConfig
