/*
 * Serializable settings for back-to-back ads; every field except enabled has a default, and stored
 * network names become AdNetwork values on request.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

@Serializable
data class BackToBackConfig(
    val enabled: Boolean,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val adsAmount: Int = 2,
    val secondsToSkip: Int = 5,
    val fixedThresholdValue: Double = 0.01,
    val percentageThresholdValue: Double = 0.15,
    val blockedAdNetworkNames: List<String> = emptyList()
) {
    // Helper to get actual AdNetwork objects
    fun blockedAdNetworks(): List<AdNetwork> {
        // Converted afresh on each call through AdNetwork.fromString, keeping the list's order and
        // duplicates.
        return blockedAdNetworkNames.map { AdNetwork.fromString(it) }
    }
}
