package adsmanager.core.analytics

import adsmanager.core.api.AdType

/**
 * The parameters every cache event carries. A null value leaves its key out of [dictionary];
 * revenue is always sent.
 */
data class AdsCommonParams(
    val mediation: String,
    val adType: AdType,
    val adNetworkName: String? = null,
    val adUnitId: String? = null,
    val revenue: Double = 0.0,
    val provider: String? = null,
    val bidFloor: Double? = null,
    val bidFloorParams: BidFloorParams? = null,
) {
    val dictionary: Map<String, String>
        get() = buildMap {
            put("mediation", mediation)
            put("ad_type", adType.stringValue)
            adNetworkName?.let { put("ad_network", it) }
            adUnitId?.let { put("provider_placement_id", it) }
            put("revenue", revenue.toString())
            provider?.let { put("provider", it) }
            bidFloor?.let { put("bid_floor", it.toString()) }
            bidFloorParams?.let { putAll(it.dictionary) }
        }
}
