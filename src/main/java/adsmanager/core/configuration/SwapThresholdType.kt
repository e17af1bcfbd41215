package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Which threshold an alternative ad's revenue must beat for a swap: a percentage of the
 * placement ad's revenue, a fixed amount, or both.
 */
@Serializable
enum class SwapThresholdType {
    PERCENTAGE,
    FIXED,
    PERCENTAGE_AND_FIXED,
}
