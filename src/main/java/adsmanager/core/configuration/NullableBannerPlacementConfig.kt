package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import kotlinx.serialization.Serializable

/**
 * A per-placement banner override: every field is nullable, and null means "use the global
 * value". [toConfig] merges it with the global config.
 */
@Serializable
data class NullableBannerPlacementConfig(
    val enabled: Boolean? = null,
    val enableAutomaticDisplay: Boolean? = null,
    val forcedPosition: BannerAutoPosition? = null,
    val automaticPosition: BannerAutoPosition? = null,
) {
    /**
     * Only null falls back to the global value, so an explicit false still overrides it. A null
     * forcedPosition therefore keeps the global forced position.
     */
    fun toConfig(globalBannerPlacementConfig: BannerPlacementConfig) = BannerPlacementConfig(
        enabled = enabled ?: globalBannerPlacementConfig.enabled,
        enableAutomaticDisplay = enableAutomaticDisplay ?: globalBannerPlacementConfig.enableAutomaticDisplay,
        forcedPosition = forcedPosition ?: globalBannerPlacementConfig.forcedPosition,
        automaticPosition = automaticPosition ?: globalBannerPlacementConfig.automaticPosition,
    )
}
