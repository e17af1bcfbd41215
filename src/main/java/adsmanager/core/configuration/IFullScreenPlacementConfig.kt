package adsmanager.core.configuration

/**
 * The rules of a full-screen (interstitial or rewarded) placement. Intervals and times are in
 * seconds.
 */
interface IFullScreenPlacementConfig {
    val enabled: Boolean
    val maxImpressionsPerDay: Int
    val maxImpressionsPerDayEnabled: Boolean
    val enabledOnFirstSession: Boolean
    val enabledForPayingUser: Boolean
    val triggerWhenBackFromBackground: Boolean
    val minTimeOnBackground: Int
    val minIntervalBetweenImpressions: Int
    val shouldResetImpressionTimer: Boolean
    val enableTimerBetweenImpressions: Boolean
    val adTypeSwapConfig: AdSwapConfig
    val backToBackConfig: BackToBackConfig
    val delayToShowAd: Int
}
