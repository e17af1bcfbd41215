/*
 * Holds ad SDK settings: a required key, ad unit lists for interstitial, rewarded and banner ads,
 * and logging and test options.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Only sdkKey lacks a default, so decoding fails without it.
 */
@Serializable
data class MaxConfig (
    var sdkKey: String,
    var interstitialAdUnits: List<AdUnitConfig> = listOf(),
    var rewardedAdUnits: List<AdUnitConfig> = listOf(),
    var bannerAdUnits: List<AdUnitConfig> = listOf(),

    val verboseLogging: Boolean = false,
    val testDeviceAdvertisingIds: List<String> = listOf(),
    val filteredAdNetworks: List<String> = listOf(),
    val disableExplicitAdUnitLoad: Boolean = true,
)
