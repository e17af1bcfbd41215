/*
 * The same thirteen properties as IFullScreenPlacementConfig, each made nullable, so a placement
 * override can set any subset of them and leave the rest to the global config.
 */
package adsmanager.core.configuration

/**
 * A per-placement override of [IFullScreenPlacementConfig]: null means "use the global value".
 */
interface INullableFullScreenPlacementConfig {
    val enabled: Boolean?
    val maxImpressionsPerDay: Int?
    val maxImpressionsPerDayEnabled: Boolean?
    val enabledOnFirstSession: Boolean?
    val enabledForPayingUser: Boolean?
    val triggerWhenBackFromBackground: Boolean?
    val minTimeOnBackground: Int?
    val minIntervalBetweenImpressions: Int?
    val shouldResetImpressionTimer: Boolean?
    val enableTimerBetweenImpressions: Boolean?
    val adTypeSwapConfig: AdSwapConfig?
    val backToBackConfig: BackToBackConfig?
    val delayToShowAd: Int?
}
