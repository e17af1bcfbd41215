package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.mediation.WildAdInfo
import java.util.UUID

/**
 * One ad unit's way into the cache, from its first load attempt to its success. Retries reuse the
 * request: [startTimestamp] stays at the first start, while [retryCount] and
 * [lastStartTimestamp] follow the latest attempt.
 */
class CacheRequest(
    val mediation: String,
    val adType: AdType,
    val adUnitId: String,
    val strategy: CacheStrategy,
    val attemptId: UUID = UUID.randomUUID(),
    val startTimestamp: Long = System.currentTimeMillis(),
) {
    var retryCount: Int = 0
        private set
    var lastStartTimestamp: Long = startTimestamp
        private set

    /** The network that filled the ad, once known. */
    var provider: String? = null

    /** The loaded ad, set before the success is reported. */
    var adInfo: WildAdInfo? = null

    /** The base eCPM and bid floor of the latest attempt; null when bid floors are off. */
    var ecpmBase: Double? = null
        private set
    var bidFloor: Double? = null
        private set
    var bidFloorParams: BidFloorParams? = null

    private val bidFloorHistory = mutableListOf<Double>()

    /** Every bid floor this unit was loaded with so far, oldest first. */
    fun getBidFloorHistory(): List<Double> = bidFloorHistory.toList()

    /** Starts the next attempt of the same request. */
    fun retry(now: Long = System.currentTimeMillis()) {
        retryCount++
        lastStartTimestamp = now
    }

    /** Records the (base eCPM, bid floor) pair the latest attempt loads with. */
    fun applyBidFloor(baseAndFloor: Pair<Double, Double>?) {
        ecpmBase = baseAndFloor?.first
        bidFloor = baseAndFloor?.second
        baseAndFloor?.let { bidFloorHistory.add(it.second) }
    }

    /** Analytics keys that describe this unit's bid floors across its attempts. */
    fun perUnitAnalyticsParams(): Map<String, String> = buildMap {
        ecpmBase?.let { put("ecpm_base", it.toString()) }
        if (bidFloorHistory.isNotEmpty()) {
            put("bid_floor_history", bidFloorHistory.joinToString(","))
        }
    }
}
