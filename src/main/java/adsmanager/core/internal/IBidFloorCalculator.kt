package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.WildAdsConfig

/**
 * Computes the base eCPM and the bid floor of each load attempt from the eCPMs seen so far.
 */
interface IBidFloorCalculator {
    fun onLoadStrategyResolved(strategy: CacheStrategy)
    fun onConfigurationChanged(newConfig: WildAdsConfig)

    /** The (base eCPM, bid floor) pair for an attempt, or null when bid floors are disabled. */
    fun calculateBidFloor(adType: AdType, retryCount: Int): Pair<Double, Double>?
    fun recordLatestECPMCached(adType: AdType, ecpm: Double)
    fun recordLatestECPMImpression(adType: AdType, ecpm: Double)
    fun getParams(): BidFloorParams
    fun getDebugSnapshot(): BidFloorDebugSnapshot
}
