package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/** How the bid floor follows retries: a decaying share of the base eCPM, or corridor steps. */
@Serializable
enum class BidFloorAlgorithm {
    DYNAMIC,
    CORRIDORS,
}
