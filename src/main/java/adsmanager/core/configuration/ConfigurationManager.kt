/*
 * Keeps typed ad configurations in an in-memory map and in one JSON file per scope, and refreshes
 * both from an HTTP configuration endpoint. initialize records identity fields, loads saved files
 * into the map on the calling thread, then launches a background fetch for the pre-cache list.
 * getConfig tries the map, then a network fetch, then a built-in default that it also caches. A
 * fetch sends one GET request for all requested scopes, decodes each scope from the
 * "configurations" object, writes it to disk through a temp-file rename and then stores it in the
 * map. The scope name from getScopeName is the key in the map, the file name and the query value.
 */
package adsmanager.core.configuration

import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildAdsDeviceInfo
import adsmanager.core.utils.WildLogger
import adsmanager.core.utils.safeFatalError
import android.content.Context
import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.KSerializer
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Configuration manager with coroutine-based fetching and disk caching
 *
 * Features:
 * 1. Serves cached values from memory
 * 2. Fetches fresh config from network
 * 3. Writes updated config atomically to disk
 * 4. Loads last saved files from disk during initialization
 * 5. Pre-caches configs in the background during initialization
 * 6. Thread-safe cache access with ReentrantReadWriteLock
 */
class ConfigurationManager(
    private val context: Context,
    private val platformWrapper: IPlatformWrapper
) : IConfigurationManager {

    /**
     * Null until setMetadata is called; while null, buildURL adds no user_metadata_ items.
     */
    private var metadata: IWildAdsMetadata? = null
    // The system property adsmanager.config.url points the fetch at another server, such as the
    // local stand-in.
    internal var baseURL = System.getProperty("adsmanager.config.url")
        ?: "https://configuration-api.example/v1/configurations"

    /**
     * Keys are scope names and values are decoded config objects, cast back to the caller's type
     * on read. Entries are only ever added or overwritten, never removed.
     */
    private val cache = ConcurrentHashMap<String, Any>()
    /**
     * Lookups hold the read lock and stores hold the write lock, so a store waits for lookups that
     * are in progress.
     */
    private val cacheLock = ReentrantReadWriteLock()
    private val cacheDirectoryName = "com.wildlife.platform.remoteconfigsdk.cache"
    /**
     * Created when the object is constructed, under the app's private files directory. The result
     * of mkdirs is ignored, so a failure only shows up later as a logged write error in
     * fetchFromNetwork.
     */
    private val cacheDirectory = File(context.filesDir, cacheDirectoryName).apply {
        if (!exists()) mkdirs()
    }

    /**
     * Kept so that updatePlayerId can refetch the same scopes.
     */
    private var preCacheConfigs: List<Class<*>> = emptyList()
    /**
     * These three go straight into the query string and stay empty strings until initialize sets
     * them.
     */
    private var playerId: String = ""
    private var projectId: String = ""
    private var environment: String = ""

    // Config params to override standard params (from Configuration.configParams)
    @Volatile
    private var configParams: Map<String, String> = emptyMap()

    /**
     * callTimeout limits the whole call to 5 seconds. A timeout is thrown from execute and becomes
     * a NetworkError in fetchFromNetwork.
     */
    private val httpClient = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets decoding succeed when the server sends fields the config classes do
     * not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ============ Public Lifecycle Methods ============

    /**
     * Initialize configuration manager with automatic fetching
     * @param projectId Project ID
     * @param environment Environment (prod/staging)
     * @param playerId Player ID
     * @param preCacheConfigs List of config types to fetch eagerly
     */
    override suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>>
    ) {
        this.projectId = projectId
        this.environment = environment
        this.playerId = playerId
        // After these assignments, disk loading runs synchronously, so saved values are in the map
        // when initialize returns. startPreCaching only launches a coroutine and does not wait for
        // it.
        this.preCacheConfigs = preCacheConfigs

        // Load cached configs from disk first
        loadFromDisk(preCacheConfigs)

        // Then fetch fresh from network in background
        startPreCaching(preCacheConfigs)
    }

    /**
     * Update player ID (e.g., user logs in)
     */
    override fun updatePlayerId(playerId: String) {
        // Only URLs built after this use the new id. Scopes that the refetch does not return keep
        // the values fetched under the old id.
        this.playerId = playerId
        // Refetch with the new player ID
        CoroutineScope(Dispatchers.IO).launch {
            // startPreCaching returns as soon as it has launched its own IO coroutine, and that
            // coroutine logs fetch failures instead of throwing them.
            startPreCaching(preCacheConfigs)
        }
    }

    /**
     * Set user metadata for personalized config fetching
     * @param metadata User metadata
     */
    override fun setMetadata(metadata: IWildAdsMetadata) {
        // Takes effect on the next fetch, because buildURL calls toDictionary each time it builds
        // a URL.
        this.metadata = metadata
    }

    /**
     * Set config params (from Configuration.configParams)
     * @param params User-defined parameters
     */
    override fun setConfigParams(params: Map<String, String>) {
        // Replaces the whole map. buildURL applies it through applyConfigParamOverrides on the
        // next fetch.
        this.configParams = params
    }

    // ============ Core Config Retrieval ============

    /**
     * Get configuration with memory → network → default fallback
     * Thread-safe with read lock for cache hits
     */
    suspend fun <T : Any> getConfig(configClass: Class<T>): T {
        // Example: WildAdsConfig maps to the key "ads-sdk".
        val scopeName = getScopeName(configClass)

        // Check memory cache with read lock
        cacheLock.read {
            // The safe cast yields null when the stored object has another type, so the call falls
            // through to the network. read is inline, so this return leaves getConfig itself.
            @Suppress("UNCHECKED_CAST")
            (cache[scopeName] as? T)?.let { return it }
        }

        // Fetch from network
        try {
            // Fetches only this scope. If the response has no entry for it, the call still returns
            // normally, the second lookup misses, and the default is used.
            fetchFromNetwork(listOf(configClass))
            cacheLock.read {
                @Suppress("UNCHECKED_CAST")
                (cache[scopeName] as? T)?.let { return it }
            }
        } catch (e: CancellationException) {
            // A cancelled caller gets no default, so the scope is fetched again next time.
            throw e
        } catch (e: ConfigError.NetworkError) {
            // NetworkError covers transport failures and non-2xx responses.
            WildLogger.log("Network error, using default configuration: ${e.message}", LogLevel.WARNING)
        } catch (e: Exception) {
            // Decoding errors and malformed responses, such as a missing "configurations" key, end
            // up here.
            WildLogger.log("Unexpected error, using default configuration: ${e.message}", LogLevel.WARNING)
        }

        // Fall back to a default configuration and cache it
        val defaultConfig = createDefaultConfig(configClass)
        // The default is cached, so later calls get it from memory without retrying the network.
        // It stays until a pre-cache run, updatePlayerId or fetchConfig overwrites the scope.
        cacheLock.write {
            cache[scopeName] = defaultConfig
        }
        return defaultConfig
    }

    /**
     * Force fetch configuration from network
     */
    override suspend fun <T> fetchConfig(configClass: Class<T>): T {
        // Unlike getConfig, this propagates every fetch error to the caller and supplies no
        // default.
        fetchFromNetwork(listOf(configClass))

        val scopeName = getScopeName(configClass)
        // When the response lacks the scope, an older or default value already in the map is still
        // returned. ApiResponseError is thrown only when the map holds nothing for the scope.
        cacheLock.read {
            return (cache[scopeName] as? T)
                ?: throw ConfigError.ApiResponseError("Config not found in response for scope: $scopeName")
        }
    }

    /**
     * Get cached configuration (disk → memory only)
     */
    override suspend fun <T> getCachedConfig(configClass: Class<T>): T? {
        val scopeName = getScopeName(configClass)
        // Rereads the file on every call and replaces the map entry with it. When the file is
        // absent or fails to decode, whatever the map already holds is returned, possibly a
        // default created by getConfig.
        loadFromDisk(listOf(configClass))

        val config = cacheLock.read {
            @Suppress("UNCHECKED_CAST")
            cache[scopeName] as? T
        }
        if (config != null) {
            WildLogger.log("Using $scopeName from disk cache fallback", LogLevel.INFO)
        }
        return config
    }

    // ============ File-Backed Cache ============

    private fun cacheFile(scopeName: String): File {
        // Example: WildAdsConfig is stored as ads-sdk.json inside the cache directory.
        return File(cacheDirectory, "$scopeName.json")
    }

    /**
     * When the rename succeeds, the target holds either the old or the new full content. The
     * fallback writes the target directly, which can leave a partial file; loadFromDisk would then
     * log that file as undecodable.
     */
    private fun writeAtomically(target: File, content: String) {
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(content)
        if (!tmp.renameTo(target)) {
            // Rename failed; fall back to direct overwrite
            target.writeText(content)
            // Removes the temp file that the failed rename left behind.
            tmp.delete()
        }
    }

    /**
     * Performs blocking file I/O on the caller's thread. Each scope is handled on its own: a
     * corrupt file is logged and skipped, and the file is left in place.
     */
    private fun loadFromDisk(configs: List<Class<*>>) {
        for (configClass in configs) {
            val scopeName = getScopeName(configClass)
            val file = cacheFile(scopeName)

            if (!file.exists()) continue

            try {
                val jsonString = file.readText()
                val config = deserializeConfig(configClass, jsonString)

                cacheLock.write {
                    cache[scopeName] = config
                }
            } catch (e: Exception) {
                WildLogger.log("Could not load $scopeName from disk: ${e.message}", LogLevel.WARNING)
            }
        }
    }

    // ============ Network Fetching ============

    private fun startPreCaching(configs: List<Class<*>>) {
        // With an empty list no request is made, so an initialize call with no pre-cache configs
        // never touches the network.
        if (configs.isEmpty()) return

        // The Job is discarded, so the fetch cannot be cancelled from here and runs on after the
        // caller returns. Catching Exception also covers the ConfigError types.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                fetchFromNetwork(configs)
            } catch (e: Exception) {
                WildLogger.log("Pre-caching failed: ${e.message}", LogLevel.WARNING)
            }
        }
    }

    private suspend fun fetchFromNetwork(configTypes: List<Class<*>>) {
        // One request covers every scope. Two classes give configuration_scopes=ads-sdk and
        // configuration_scopes=wild-mediation.
        val scopes = configTypes.map { getScopeName(it) }
        val urlString = buildURL(scopes)

        // Log params for debugging
        val params = urlString.substringAfter('?', "")
        WildLogger.log("Fetching config for scopes=$scopes; params: $params", LogLevel.INFO)

        val request = Request.Builder()
            .url(urlString)
            .build()

        // execute blocks the thread, so it runs on the IO dispatcher.
        val response = try {
            withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WildLogger.log("Failed to fetch ads config: $e", LogLevel.ERROR)
            throw ConfigError.NetworkError(e)
        }

        if (!response.isSuccessful) {
            // On a non-2xx response, the body is read only for the log and the exception message.
            val errorBody = response.body?.string() ?: "No error body"
            WildLogger.log("HTTP ${response.code}: ${response.message}", LogLevel.ERROR)
            WildLogger.log("Error body: $errorBody", LogLevel.ERROR)
            throw ConfigError.NetworkError(
                Exception("Invalid response code from Configuration Manager: HTTP ${response.code}: ${response.message}. Body: $errorBody")
            )
        }

        try {
            // NoData is a ConfigError, so the catch below rethrows it unchanged.
            val body = response.body?.string() ?: throw ConfigError.NoData

            val jsonElement = json.parseToJsonElement(body)
            // The expected shape is {"configurations": {"ads-sdk": {...}}}. A top level that is
            // not an object makes jsonObject throw, which is reported as a DecodingError.
            val configurationsData = jsonElement.jsonObject["configurations"]?.jsonObject
                ?: throw ConfigError.ApiResponseError("Missing 'configurations' key")

            // Parse each config and store in cache
            for (configClass in configTypes) {
                val scopeName = getScopeName(configClass)
                // Scopes missing from the response are skipped silently, and their file and map
                // entry stay unchanged.
                val configData = configurationsData[scopeName] ?: continue

                // Re-encodes only this scope's object, so the string written to disk is the same
                // one that was decoded.
                val jsonString = json.encodeToString(JsonElement.serializer(), configData)
                // Decoding happens before any write, so a bad scope throws before its file is
                // touched. Scopes earlier in the loop are already stored by then.
                val config = deserializeConfig(configClass, jsonString)

                // Persist to disk atomically
                try {
                    // A disk failure is only logged, and the map is still updated.
                    writeAtomically(cacheFile(scopeName), jsonString)
                } catch (e: Exception) {
                    WildLogger.log("Failed to write $scopeName to disk: ${e.message}", LogLevel.WARNING)
                }

                // Update memory cache
                cacheLock.write {
                    cache[scopeName] = config
                }
            }
        } catch (e: Exception) {
            // Any failure, including one scope's decoding error, stops the remaining scopes. It is
            // reported through safeFatalError and then rethrown.
            val configError = if (e is ConfigError) e else ConfigError.DecodingError(e)

            // Log to Crashlytics
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.safeFatalError(configError)

            throw configError
        }
    }

    // ============ Helper Methods ============

    private suspend fun buildURL(scopes: List<String>): String {
        // Entries stay as raw "key=value" strings until the encoding step at the end.
        val queryItems = mutableListOf<String>()

        // Get device info singleton for all device data
        val deviceInfo = WildAdsDeviceInfo.getInstance(context)

        queryItems.add("project=$projectId")
        queryItems.add("client_version=1.11.1")
        queryItems.add("player_id=$playerId")
        queryItems.add("platform=android")
        queryItems.add("environment=$environment")

        // Add device-specific params
        queryItems.add("device_type=${deviceInfo.deviceType()}")
        queryItems.add("device_model=${deviceInfo.deviceModel()}")
        queryItems.add("region=${deviceInfo.regionCode()}")
        queryItems.add("timezone=${deviceInfo.timeZoneName()}")
        queryItems.add("device_language=${deviceInfo.languageCode()}")
        queryItems.add("game_version=${deviceInfo.appVersion()}")
        queryItems.add("os_version=${deviceInfo.systemVersion()}")
        queryItems.add("build_number=${deviceInfo.appBuildNumber()}")

        queryItems.add("session_count=${platformWrapper.getSessionCount()}")
        queryItems.add("connection_type=${deviceInfo.connectionType()}")

        queryItems.add("activate_date_timestamp=${platformWrapper.getActivateDateTimestamp()}")

        queryItems.add("platform_type=PLATFORM_TYPE_DEVICE")
        queryItems.add("fiu=${platformWrapper.getFirstInstallId()}")

        // The same key is repeated once per scope.
        for (scope in scopes) {
            queryItems.add("configuration_scopes=$scope")
        }

        // Add user metadata if available
        metadata?.let { meta ->
            meta.toDictionary().forEach { (key, value) ->
                queryItems.add("user_metadata_${key}=${value}")
            }
        }

        // Apply config param overrides
        val finalParams = applyConfigParamOverrides(queryItems, configParams)

        // Keys and values are URL-encoded, so a value holding &, = or # stays one value.
        val encodedParams = finalParams.map { item ->
            item.split("=", limit = 2).joinToString("=") { URLEncoder.encode(it, "UTF-8") }
        }
        // Because split uses a limit of 2, only the first '=' separates key from value. Example:
        // "k=x=y" becomes "k=x%3Dy", "a&b" becomes "a%26b", and a space becomes '+'.
        return "$baseURL?${encodedParams.joinToString("&")}"
    }

    private fun getScopeName(configClass: Class<*>): String {
        // Any other class gets its lowercase simple name as the scope; for example, FooConfig
        // becomes "fooconfig".
        return when (configClass.simpleName) {
            "WildAdsConfig" -> "ads-sdk"
            "WildMediationConfig" -> "wild-mediation"
            else -> configClass.simpleName?.lowercase() ?: "unknown"
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> deserializeConfig(configClass: Class<T>, jsonString: String): T {
        return try {
            // Only these two simple names decode. Any other type throws, even though getScopeName
            // gives it a scope.
            when (configClass.simpleName) {
                "WildAdsConfig" -> json.decodeFromString<WildAdsConfig>(jsonString) as T
                "WildMediationConfig" -> {
                    // Use reflection to access companion object's serializer
                    val companion = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                        .getDeclaredField("Companion")
                        .get(null)

                    val serializerMethod = companion.javaClass.getMethod("serializer")
                    val serializer = serializerMethod.invoke(companion) as KSerializer<Any>

                    json.decodeFromString(serializer, jsonString) as T
                }
                else -> throw ConfigError.DecodingError(Exception("Unsupported config type: ${configClass.simpleName}"))
            }
        } catch (e: Exception) {
            WildLogger.log("Failed to deserialize config: ${e.message}", LogLevel.ERROR)
            WildLogger.log("JSON that failed: $jsonString", LogLevel.ERROR)
            throw ConfigError.DecodingError(e)
        }
    }

    /**
     * Create default configuration when network fails
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> createDefaultConfig(configClass: Class<T>): T {
        // Only the two known types have defaults. Any other type throws a DecodingError, which
        // escapes getConfig because this call sits outside its try.
        WildLogger.log("Creating default configuration for ${configClass.simpleName}", LogLevel.WARNING)

        return when (configClass.simpleName) {
            "WildAdsConfig" -> {
                WildAdsConfig(true) as T
            }
            "WildMediationConfig" -> {
                try {
                    val companion = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                        .getDeclaredField("Companion")
                        .get(null)
                    // getDEFAULT is the JVM getter of a DEFAULT property on the companion.
                    val defaultGetter = companion.javaClass.getMethod("getDEFAULT")
                    defaultGetter.invoke(companion) as T
                } catch (e: Exception) {
                    throw ConfigError.DecodingError(Exception("Failed to create default WildMediationConfig: ${e.message}"))
                }
            }
            else -> throw ConfigError.DecodingError(Exception("Unsupported config type: ${configClass.simpleName}"))
        }
    }

    private fun getAppBuildNumber(): String {
        return try {
            // From API 28 the long version code is read; older versions use the int versionCode.
            // Any exception returns "1".
            if (Build.VERSION.SDK_INT >= 28) {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
            }
        } catch (e: Exception) {
            "1"
        }
    }
}
