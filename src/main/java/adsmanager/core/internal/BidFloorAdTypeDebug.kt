/*
 * Groups eCPM figures for one ad type as an immutable value, with impression and cached stats
 * alongside previous-session values and the resolved base.
 */
package adsmanager.core.internal

data class BidFloorAdTypeDebug(
    val lastImpressionEcpm: Double,
    val impressionCount: Int,
    val meanImpressionEcpm: Double,
    val lastCachedEcpm: Double,
    val cachedCount: Int,
    val meanCachedEcpm: Double,
    val previousSessionShownEcpm: Double,
    val previousSessionCachedEcpm: Double,
    val resolvedBaseEcpm: Double,
)
