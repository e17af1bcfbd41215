package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/** X3M mediation settings: the app key it is initialised with. */
@Serializable
data class X3MConfig(
    val appKey: String,
)
