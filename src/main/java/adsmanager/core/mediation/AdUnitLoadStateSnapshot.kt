package adsmanager.core.mediation

import adsmanager.core.api.AdType

/**
 * Load and readiness state of one full-screen ad unit at the time it was taken, for diagnostics.
 *
 * @property retryCount Retries of the unit's latest load so far.
 * @property lastError The message of the latest failure or skip, cleared by a success.
 */
data class AdUnitLoadStateSnapshot(
    val adType: AdType,
    val adUnitId: String,
    val isReady: Boolean,
    val isLoading: Boolean,
    val retryCount: Int,
    val revenue: Double,
    val lastError: String?,
    val lastChangeTimestamp: Long,
)
