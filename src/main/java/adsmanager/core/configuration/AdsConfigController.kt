package adsmanager.core.configuration

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.utils.WildLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Where the running config came from. [value] is sent as config_source. */
enum class ConfigSource(val value: String) {
    /** No config yet. */
    NONE("none"),
    NETWORK("network"),

    /** The disk cache, after the network failed. */
    CACHE("cache"),

    /** Given by the caller of initialize. */
    OVERRIDE("override"),
}

/**
 * Obtains the SDK config for the manager: from the network with a bounded number of attempts,
 * falling back to the disk cache. Running on a cached config is the "degraded" state: on return to
 * the foreground [maybeRecover] fetches again. Fresh configs fetched after initialization (recovery,
 * player or params change) are handed to the callback set with [setOnConfigRecovered]. Every fetch
 * is reported as ads:config-fetch.
 */
class AdsConfigController(
    private val configurationManager: IConfigurationManager,
    private val adsAnalytics: IAnalyticsReporter,
    private val scope: CoroutineScope,
) {
    sealed class InitResolution {
        data class Resolved(val config: WildAdsConfig) : InitResolution()

        data class Failed(
            val attempts: Int,
            val errorMessage: String,
            val reason: SdkInitFailureReason,
        ) : InitResolution()
    }

    private class FetchResult(val config: WildAdsConfig?, val error: Exception?, val attempts: Int)

    private val _currentSource = MutableStateFlow(ConfigSource.NONE)
    val currentSource: StateFlow<ConfigSource> = _currentSource.asStateFlow()

    @Volatile
    private var degraded = false

    @Volatile
    private var playerId: String? = null

    /** The config this controller last resolved or delivered. */
    @Volatile
    private var currentConfig: WildAdsConfig? = null

    @Volatile
    private var onConfigRecovered: ((WildAdsConfig) -> Unit)? = null

    private val paramsLock = Any()
    private var configParams: Map<String, String> = emptyMap()

    /** One network fetch at a time, so refreshes deliver in the order they were asked for. */
    private val fetchMutex = Mutex()
    private val recovering = AtomicBoolean(false)

    fun setOnConfigRecovered(callback: (WildAdsConfig) -> Unit) {
        onConfigRecovered = callback
    }

    fun setMetadata(metadata: IWildAdsMetadata) {
        configurationManager.setMetadata(metadata)
    }

    suspend fun initialize(projectId: String, environment: String, playerId: String) {
        this.playerId = playerId
        // No configs to pre-cache: this controller makes every fetch itself, so a background
        // pre-fetch by the manager would only send a second request.
        configurationManager.initialize(projectId, environment, playerId, emptyList())
    }

    /**
     * Resolves the config initialization starts with: [overrideConfig] when given, otherwise a
     * network fetch of up to [FETCH_ATTEMPTS] attempts, retrying network errors only. When the
     * network fails and a config is cached, [onFailure] gets the error and the attempts made, and
     * the cached config is resolved (degraded). With nothing cached, the result is Failed.
     */
    suspend fun resolveInitialConfig(
        playerId: String,
        overrideConfig: WildAdsConfig?,
        onFailure: (error: Throwable, attempts: Int) -> Unit,
    ): InitResolution {
        this.playerId = playerId
        if (overrideConfig != null) {
            accept(overrideConfig, ConfigSource.OVERRIDE, degraded = false)
            return InitResolution.Resolved(overrideConfig)
        }
        val fetched = fetchFromNetwork(TRIGGER_INITIALIZATION)
        fetched.config?.let { config ->
            accept(config, ConfigSource.NETWORK, degraded = false)
            return InitResolution.Resolved(config)
        }
        val error = fetched.error ?: IllegalStateException("config fetch failed")
        val cached = loadCached(TRIGGER_INITIALIZATION)
        if (cached != null) {
            onFailure(error, fetched.attempts)
            accept(cached, ConfigSource.CACHE, degraded = true)
            return InitResolution.Resolved(cached)
        }
        // A server that answered with something unreadable is told apart from one not reached.
        val reason = if (error is ConfigError && error !is ConfigError.NetworkError) {
            SdkInitFailureReason.CONFIG_INVALID
        } else {
            SdkInitFailureReason.CONFIG_FETCH_FAILED
        }
        return InitResolution.Failed(fetched.attempts, error.message ?: error.toString(), reason)
    }

    /** Stores the id for the next fetches; the refresh is asked for separately. */
    fun updatePlayerId(playerId: String) {
        this.playerId = playerId
        configurationManager.updatePlayerId(playerId)
    }

    fun refreshForPlayerChange() = refreshInBackground(TRIGGER_PLAYER_CHANGE)

    fun refreshForParamsChange() = refreshInBackground(TRIGGER_PARAMS_CHANGE)

    /** Adds [params] to the stored ones (a key given again takes the new value). True if changed. */
    fun setConfigParams(params: Map<String, String>): Boolean =
        updateParams { it + params }

    /** Removes [keys] from the stored params. True if any was present. */
    fun removeConfigParams(keys: Set<String>): Boolean =
        updateParams { it - keys }

    /** On the degraded state, fetches again in the background; at most one recovery at a time. */
    fun maybeRecover() {
        if (!degraded) return
        if (!recovering.compareAndSet(false, true)) return
        scope.launch {
            try {
                refresh(TRIGGER_RECOVERY)
            } finally {
                recovering.set(false)
            }
        }
    }

    /** Fetches a config from the network without applying it; errors are thrown. */
    suspend fun fetchFreshConfig(): WildAdsConfig {
        val fetched = fetchFromNetwork(TRIGGER_DEBUG)
        return fetched.config ?: throw (fetched.error ?: IllegalStateException("config fetch failed"))
    }

    fun isDegraded(): Boolean = degraded

    fun getPlayerId(): String? = playerId

    /** Marks the running config as degraded, so the next [maybeRecover] fetches again. */
    fun enterDegradedStateForDebug() {
        degraded = true
    }

    private fun updateParams(change: (Map<String, String>) -> Map<String, String>): Boolean =
        synchronized(paramsLock) {
            val updated = change(configParams)
            if (updated == configParams) return false
            configParams = updated
            configurationManager.setConfigParams(updated)
            true
        }

    private fun refreshInBackground(trigger: String) {
        scope.launch { refresh(trigger) }
    }

    /**
     * Fetches and delivers a fresh config. A failure leaves the running config in place but marks
     * it degraded, since it no longer matches the player or params asked for.
     */
    private suspend fun refresh(trigger: String) {
        val config = fetchFromNetwork(trigger).config
        if (config == null) {
            degraded = true
            return
        }
        accept(config, ConfigSource.NETWORK, degraded = false)
        onConfigRecovered?.invoke(config)
    }

    private fun accept(config: WildAdsConfig, source: ConfigSource, degraded: Boolean) {
        currentConfig = config
        _currentSource.value = source
        this.degraded = degraded
    }

    private suspend fun fetchFromNetwork(trigger: String): FetchResult = fetchMutex.withLock {
        var attempts = 0
        val start = System.currentTimeMillis()
        try {
            val config = ReliableExecutor.execute(
                maxAttempts = FETCH_ATTEMPTS,
                block = {
                    attempts++
                    configurationManager.fetchConfig(WildAdsConfig::class.java)
                },
            ) { error, _ ->
                // Only a network error may pass on a later attempt; a bad answer stays bad.
                error is ConfigError.NetworkError
            }
            reportFetch(config.mediation.toString(), ConfigSource.NETWORK, trigger, start, null)
            FetchResult(config, null, attempts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WildLogger.log("Config fetch ($trigger) failed after $attempts attempt(s): ${e.message}", LogLevel.WARNING)
            reportFetch(runningMediation(), ConfigSource.NETWORK, trigger, start, e)
            FetchResult(null, e, attempts)
        }
    }

    private suspend fun loadCached(trigger: String): WildAdsConfig? {
        val start = System.currentTimeMillis()
        val cached = try {
            configurationManager.getCachedConfig(WildAdsConfig::class.java)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WildLogger.log("Reading the cached config failed: ${e.message}", LogLevel.WARNING)
            null
        }
        if (cached != null) {
            reportFetch(cached.mediation.toString(), ConfigSource.CACHE, trigger, start, null)
        }
        return cached
    }

    private fun runningMediation(): String = currentConfig?.mediation?.toString() ?: "unknown"

    private fun reportFetch(
        mediation: String,
        source: ConfigSource,
        trigger: String,
        start: Long,
        error: Exception?,
    ) {
        adsAnalytics.configFetch(
            mediation,
            playerId ?: "",
            source.value,
            trigger,
            System.currentTimeMillis() - start,
            error == null,
            error?.let { it::class.java.simpleName },
            error?.let { it.message ?: it.toString() },
        )
    }

    companion object {
        /** Network attempts per fetch. */
        const val FETCH_ATTEMPTS = 3

        const val TRIGGER_INITIALIZATION = "initialization"
        const val TRIGGER_PLAYER_CHANGE = "player_change"
        const val TRIGGER_PARAMS_CHANGE = "params_change"
        const val TRIGGER_RECOVERY = "recovery"
        const val TRIGGER_DEBUG = "debug"
    }
}
