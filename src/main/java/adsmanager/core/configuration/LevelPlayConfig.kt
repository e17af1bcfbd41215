package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * LevelPlay mediation settings: the app key it is initialised with and its ad units, as in
 * [MaxConfig]; the unit lists may be omitted.
 */
@Serializable
data class LevelPlayConfig(
    val appKey: String,
    val interstitialAdUnits: List<AdUnitConfig> = listOf(),
    val rewardedAdUnits: List<AdUnitConfig> = listOf(),
    val bannerAdUnits: List<AdUnitConfig> = listOf(),
)
