package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Where the base eCPM of a bid floor comes from. AUTO picks one from the cache strategy in use;
 * DEFAULT walks this session's values, then the previous session's, then the static fallback.
 */
@Serializable
enum class BaseEcpmCalculation {
    AUTO,
    LAST_CACHED_AD,
    MEAN_CACHED_ADS,
    LAST_IMPRESSION_AD,
    MEAN_IMPRESSION_ADS,
    DEFAULT,
}
