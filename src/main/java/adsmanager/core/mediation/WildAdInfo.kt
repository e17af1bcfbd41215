package adsmanager.core.mediation

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId

/**
 * Information about a loaded or displayed ad.
 */
data class WildAdInfo(
    val mediationId: MediationId = MediationId.HEADLESS,
    val adNetworkName: String = "",
    val adNetwork: AdNetwork = AdNetwork.UNKNOWN,
    /**
     * Estimated revenue per impression.
     * Multiply by 1000 for ECPM.
     */
    val revenue: Double = 0.0,
    /**
     * Revenue precision level.
     */
    val precision: String = "",
    /**
     * Ad unit ID that loaded this ad.
     */
    val adUnitId: String = "",
    /**
     * Internal mediation parameters used to configure the ad.
     */
    val internalParams: Map<String, String> = emptyMap(),
    val adType: AdType = AdType.INTERSTITIAL,

    /** Creative/placement ID. */
    val creativeId: String = "",

    /** Key-value pairs describing the waterfall. */
    val waterfallParams: Map<String, String> = emptyMap(),

    /** The bid floor (minimum acceptable ECPM) for this ad placement. */
    val bidFloor: Double? = null,

    /** The base ECPM for this ad placement. */
    val ecpmBase: Double? = null,

    /** History of bid floors. */
    val bidFloorHistory: List<Double>? = null
) {
    /** Estimated ECPM, derived from the per-impression revenue. */
    val ecpm: Double get() = revenue * 1000
}
