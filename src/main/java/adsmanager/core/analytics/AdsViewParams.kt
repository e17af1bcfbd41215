package adsmanager.core.analytics

import adsmanager.core.api.AdType

/**
 * The parameters every view event carries: where the ad was shown and which ad it was.
 * [customParams] are the caller's per-opportunity params; they are not part of [dictionary],
 * because the reporter merges them separately, after enrichment.
 */
data class AdsViewParams(
    val placement: String,
    val placementAdType: AdType,
    val adNetworkName: String,
    val adUnitId: String,
    val revenue: Double,
    val mediation: String,
    val opportunityId: String,
    val adType: AdType,
    val creativeId: String,
    val ecpmBase: String? = null,
    val bidFloor: String? = null,
    val bidFloorHistory: List<Double>? = null,
    val customParams: Map<String, String> = emptyMap(),
) {
    /** Event parameters. The bid-floor keys appear only when their values are known. */
    val dictionary: Map<String, String>
        get() = buildMap {
            put("placement", placement)
            put("placement_ad_type", placementAdType.stringValue)
            put("ad_type", adType.stringValue)
            put("mediation", mediation)
            put("ad_network", adNetworkName)
            put("provider_placement_id", adUnitId)
            put("revenue", revenue.toString())
            put("opportunity_id", opportunityId)
            put("creative_id", creativeId)
            ecpmBase?.let { put("ecpm_base", it) }
            bidFloor?.let { put("bid_floor", it) }
            bidFloorHistory?.let { history -> put("bid_floor_history", history.joinToString(",")) }
        }
}
