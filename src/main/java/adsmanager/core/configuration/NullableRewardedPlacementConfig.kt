package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a serialized placement can leave out any key
 * and still decode, with that key read as null. The override fields come from
 * INullableFullScreenPlacementConfig, while enableFallbackToInterstitial and
 * delayToTriggerRewardCallback are declared only here.
 */
@Serializable
data class NullableRewardedPlacementConfig(
    override val enabled: Boolean? = null,
    override val maxImpressionsPerDay: Int? = null, // How many ads can be displayed from this placement in a day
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
    val enableFallbackToInterstitial: Boolean? = null,
    val delayToTriggerRewardCallback: Int? = null,
    override val delayToShowAd: Int? = null,
) : INullableFullScreenPlacementConfig {

    /**
     * Builds a RewardedPlacementConfig one field at a time: a non-null value on this placement
     * wins, and a null takes the value from globalRewardedPlacementConfig. Because the elvis
     * operator only falls back on null, an explicit false or 0 here still overrides. For example,
     * enabled = false here with a global enabled = true gives false, while maxImpressionsPerDay =
     * null here with a global value of 5 gives 5. The nested adTypeSwapConfig and backToBackConfig
     * are taken whole from one side, not merged field by field. A new object is returned on each
     * call.
     */
    fun toConfig(globalRewardedPlacementConfig: RewardedPlacementConfig) =
        RewardedPlacementConfig(
            enabled = this.enabled ?: globalRewardedPlacementConfig.enabled,
            maxImpressionsPerDay = this.maxImpressionsPerDay ?: globalRewardedPlacementConfig.maxImpressionsPerDay,
            maxImpressionsPerDayEnabled = this.maxImpressionsPerDayEnabled ?: globalRewardedPlacementConfig.maxImpressionsPerDayEnabled,
            enabledOnFirstSession = this.enabledOnFirstSession ?: globalRewardedPlacementConfig.enabledOnFirstSession,
            enabledForPayingUser = this.enabledForPayingUser ?: globalRewardedPlacementConfig.enabledForPayingUser,
            triggerWhenBackFromBackground = this.triggerWhenBackFromBackground ?: globalRewardedPlacementConfig.triggerWhenBackFromBackground,
            minTimeOnBackground = this.minTimeOnBackground ?: globalRewardedPlacementConfig.minTimeOnBackground,
            minIntervalBetweenImpressions = this.minIntervalBetweenImpressions ?: globalRewardedPlacementConfig.minIntervalBetweenImpressions,
            shouldResetImpressionTimer = this.shouldResetImpressionTimer ?: globalRewardedPlacementConfig.shouldResetImpressionTimer,
            enableTimerBetweenImpressions = this.enableTimerBetweenImpressions ?: globalRewardedPlacementConfig.enableTimerBetweenImpressions,
            adTypeSwapConfig = this.adTypeSwapConfig ?: globalRewardedPlacementConfig.adTypeSwapConfig,
            backToBackConfig = this.backToBackConfig ?: globalRewardedPlacementConfig.backToBackConfig,
            enableFallbackToInterstitial = this.enableFallbackToInterstitial ?: globalRewardedPlacementConfig.enableFallbackToInterstitial,
            delayToTriggerRewardCallback = this.delayToTriggerRewardCallback ?: globalRewardedPlacementConfig.delayToTriggerRewardCallback,
            delayToShowAd =  this.delayToShowAd ?: globalRewardedPlacementConfig.delayToShowAd,
        )
}
