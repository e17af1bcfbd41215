package adsmanager.core.api

/**
 * Runtime state of one placement: its impression count for the day and the outcome of the last
 * rule checks.
 */
data class PlacementState(
    val enabled: Boolean,
    val id: String,
    var dailyImpressionCount: Int,
    val maxImpressionsPerDay: Int,
    val maxImpressionsPerDayEnabled: Boolean,
    val adType: AdType,
) {
    var passesPayingUserRule: Boolean = true
    var passesFirstSessionRule: Boolean = true
    var passesShowedAdRecentlyRule: Boolean = true
    var passesDailyLimitRule: Boolean = true
}
