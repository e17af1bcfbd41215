package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * How ads are loaded into the cache: all formats at once, one after another, or the mixed
 * HYBRID retry scheme. The name is sent to analytics as cache_strategy.
 */
@Serializable
enum class CacheStrategy {
    PARALLEL,
    SERIAL,
    HYBRID,
}
