package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/** LevelPlay mediation settings: the app key it is initialised with. */
@Serializable
data class LevelPlayConfig(
    val appKey: String,
)
