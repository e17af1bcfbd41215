package adsmanager.core.configuration

import adsmanager.core.api.IWildAdsMetadata

/**
 * Fetches the SDK's remote configuration scopes, keeps them in memory and on disk, and serves
 * them by config class (for example WildAdsConfig for the "ads-sdk" scope).
 */
interface IConfigurationManager {
    /**
     * Loads the disk cache of [preCacheConfigs], then fetches them from the network in the
     * background.
     */
    suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>>
    )

    /** Stores the new player id and refetches the pre-cached configs with it. */
    fun updatePlayerId(playerId: String)

    /** Metadata whose entries are sent as user_metadata_<key> with every request. */
    fun setMetadata(metadata: IWildAdsMetadata)

    /** Config params that override standard request params (see [ConfigParams.ALLOWED_KEYS]). */
    fun setConfigParams(params: Map<String, String>)

    /** Fetches [configClass]'s scope from the network; errors propagate as [ConfigError]. */
    suspend fun <T> fetchConfig(configClass: Class<T>): T

    /** Returns [configClass]'s scope from the disk cache (or memory), or null when none is held. */
    suspend fun <T> getCachedConfig(configClass: Class<T>): T?
}
