package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition

/**
 * The rules of a banner placement. A forced position wins over the one the game asks for;
 * the automatic position is used when neither is given.
 */
interface IBannerPlacementConfig {
    val enabled: Boolean
    val enableAutomaticDisplay: Boolean
    val forcedPosition: BannerAutoPosition?
    val automaticPosition: BannerAutoPosition
}
