/*
 * Holds bid floor settings and per-ad-type debug values in a single value object that has no logic
 * of its own.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType

/**
 * Because this is a data class, snapshots with equal fields compare equal, and the generated
 * toString prints every field.
 */
data class BidFloorDebugSnapshot(
    val enabled: Boolean,
    val baseEcpmCalculation: String,
    val algorithm: String,
    val previousSessionFallback: String,
    val previousSessionMultiplier: Double,
    val staticFallbackEnabled: Boolean,
    val region: String?,
    val globalLastImpressionEcpm: Double,
    val perAdType: Map<AdType, BidFloorAdTypeDebug>
)
