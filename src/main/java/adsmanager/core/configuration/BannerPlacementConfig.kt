package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any absent key decodes to it.
 */
@Serializable
data class BannerPlacementConfig(
    override val enabled: Boolean = true,
    override val enableAutomaticDisplay: Boolean = false,
    override val forcedPosition: BannerAutoPosition? = null,
    override val automaticPosition: BannerAutoPosition = BannerAutoPosition.BOTTOM,
) : IBannerPlacementConfig
