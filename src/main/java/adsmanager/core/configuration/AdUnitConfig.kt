package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/** One ad unit of a mediation, by its id. */
@Serializable
data class AdUnitConfig(
    val adUnitId: String,
)
