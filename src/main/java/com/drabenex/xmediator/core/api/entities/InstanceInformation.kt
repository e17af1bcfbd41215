package com.drabenex.xmediator.core.api.entities

/**
 * Represents information of an instance
 *
 * @property id Instance UUID identifier
 * @property name Instance name, e.g. "NetworkName Interstitial 2"
 * @property classname Instance full qualified classname
 * @property ecpm Instance eCPM.
 */
data class InstanceInformation(
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
)
