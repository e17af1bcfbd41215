/*
 * Holds serializable memory-check settings: an on/off flag plus minimum-memory thresholds for SDK
 * startup and each ad format.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Decoding needs an explicit enabled value, while any threshold left out of the input becomes
 * zero.
 */
@Serializable
public data class MemoryConfig(
    val enabled: Boolean,
    val minimumMemoryToInitSdk: Int = 0,
    val minimumMemoryToShowInterstitial: Int = 0,
    val minimumMemoryToShowRewarded: Int = 0,
    val minimumMemoryToShowBanner: Int = 0,
)
