/*
 * Serializable settings for ad swapping: an on switch, a fixed or percentage threshold, and
 * network names to block.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

@Serializable
data class AdSwapConfig(
    val enabled: Boolean,
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val fixedThresholdValue: Double = 0.01,
    val percentageThresholdValue: Double = 0.15,
    val blockedAdNetworkNames: List<String> = emptyList(),
) {
    /**
     * Maps each name through AdNetwork.fromString on every call, keeping list order and
     * duplicates.
     */
    fun blockedAdNetworks(): List<AdNetwork> = blockedAdNetworkNames.map { AdNetwork.fromString(it) }
}
