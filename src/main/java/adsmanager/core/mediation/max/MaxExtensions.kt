/*
 * Turns MAX ads, waterfalls and network responses into WildAdInfo and flat string maps for
 * analytics. getWildAdInfo combines the ad's fields with getInternalParams and the waterfall map.
 * Nullable strings are replaced by empty strings, so every map value is non-null. The waterfall
 * becomes one string, with responses joined by "|" and each response's fields joined by ":".
 */
package adsmanager.core.mediation.max

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo

fun MaxAd.getWildAdInfo(adType: AdType): WildAdInfo =
    WildAdInfo(
        mediationId = MediationId.MAX,
        adNetworkName = networkName,
        adNetwork = AdNetwork.fromString(networkName),
        revenue = revenue,
        precision = revenuePrecision,
        adUnitId = adUnitId,
        internalParams = getInternalParams(),
        adType = adType,
        creativeId = creativeId.orEmpty(),
        waterfallParams = waterfall.toAnalyticsParams(),
    )

fun MaxAd.getInternalParams(): Map<String, String> =
    mapOf(
        "max_ad_unit_id" to adUnitId,
        "max_format" to format.label,
        "max_network_name" to networkName,
        "max_placement" to placement.orEmpty(),
        "max_creative_id" to creativeId.orEmpty(),
        "max_revenue" to revenue.toString(),
        "max_revenue_precision" to revenuePrecision,
        "max_network_placement" to networkPlacement.orEmpty(),
        "max_dsp_name" to dspName.orEmpty(),
    )

fun MaxAdWaterfallInfo?.toAnalyticsParams(): Map<String, String> {
    // A null waterfall yields an empty map rather than keys with blank values.
    this ?: return emptyMap()

    return mapOf(
        "max_waterfall_name" to name.orEmpty(),
        "max_waterfall_test_name" to testName.orEmpty(),
        "max_waterfall_latency_ms" to latencyMillis.toString(),
        "max_waterfall" to networkResponses.joinToString("|") { it.toCompactString() },
    )
}

/**
 * For example, a bidding network named "Ad Net" that loaded in 120 ms gives
 * "Ad_Net:loaded:120ms:bid". A non-bidding one that was never tried, with latency -1, gives
 * "Ad_Net:not_attempted:-1".
 */
private fun MaxNetworkResponseInfo.toCompactString(): String {
    // A missing network name becomes an empty first segment, still followed by ":".
    val network = mediatedNetwork?.name.orEmpty().sanitizedWaterfallToken()
    val state =
        when (adLoadState) {
            MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> "loaded"
            MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> error.asFailedState()
            MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED -> "not_attempted"
            else -> "unknown"
        }
    // A negative latency is written as "-1" with no "ms" suffix.
    val latency = if (latencyMillis >= 0L) "${latencyMillis}ms" else "-1"
    val segments = mutableListOf(network, state, latency)
    if (isBidding) {
        segments.add("bid")
    }
    return segments.joinToString(":")
}

/**
 * For example, code 7 with network code 3 gives "failed(7/3)". A network code of 0 gives
 * "failed(7)", and no error at all gives "failed".
 */
private fun MaxError?.asFailedState(): String {
    this ?: return "failed"
    return if (mediatedNetworkErrorCode != 0) {
        "failed($code/$mediatedNetworkErrorCode)"
    } else {
        "failed($code)"
    }
}

/**
 * Replaces the separator characters ":" and "|" and spaces with "_", so a name cannot split a
 * segment or a response.
 */
private fun String.sanitizedWaterfallToken(): String =
    replace(":", "_")
        .replace("|", "_")
        .replace(" ", "_")
