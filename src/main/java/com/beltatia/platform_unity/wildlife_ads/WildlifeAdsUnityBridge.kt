/*
 * Exposes the ads manager to Unity through static JVM methods. Unity sends primitives, arrays and
 * pipe- and newline-encoded strings, and results return as primitives, strings or callback
 * arguments. Two pieces of state drive every call. wildlifeAdsManager is created synchronously
 * inside initialize, and isInitialized turns true only when the manager's own initialize
 * completion runs. Settings calls made while the manager is still null are held in the pending
 * fields and replayed in initialize just before the manager's initialize call; once the manager
 * exists they go straight to it. Query, load, show, banner and debug calls check isInitialized
 * instead, returning defaults or error callbacks until it is true, and outgoing ad data is
 * flattened by the mapping and serialize helpers into integer codes and pipe-delimited rows.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo

import android.util.Log

import com.unity3d.player.UnityPlayer

import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * JNI bridge between Unity C# and the Wildlife Ads Android SDK.
 * All ad callbacks serialize AdOpportunityData into primitive fields and relay them through JNI callbacks.
 */
object WildlifeAdsUnityBridge {
    private const val TAG = "WildlifeAdsUnityBridge"

    /**
     * Null until initialize passes its activity check, and never reset here. Its non-null value
     * both blocks a second initialize and decides whether setters apply directly or buffer into
     * the pending fields.
     */
    private var wildlifeAdsManager: WildlifeAdsManager? = null
    /**
     * Captured in initialize only after the activity check. notifyDisplayFailedBeforeInit
     * therefore does nothing if initialize was never called or returned early because no activity
     * was available.
     */
    private var adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback? = null
    /**
     * Becomes true only inside the manager's initialize completion. Between creation of the
     * manager and that completion, the setters already reach the manager while the gated queries
     * still return their defaults.
     */
    private var isInitialized = false

    /** Holds metadata set before Init so it can be applied once the manager exists. */
    private data class PendingMetadata(
        val payingUser: Boolean,
        val iapTotalSpendUsdCents: Int,
        val playerFunnelStep: String?,
        val playerCreationDate: String?,
        val segmentName: String?,
        val customValues: String?,
        val playerSegment: String?
    )
    /**
     * Each setMetadata call made before the manager exists overwrites this, so only the last
     * snapshot is replayed.
     */
    private var pendingMetadata: PendingMetadata? = null
    /** Call SetUserConsent before Init; we apply after manager exists. */
    private var pendingConsent: Boolean? = null
    /** Call SetCustomEventParams before Init; we apply after manager exists then clear. */
    private var pendingCustomEventParams: Map<String, String>? = null
    /** Call SetExcludedEventParams before Init; we apply after manager exists then clear. */
    private var pendingExcludedEventParams: Set<String>? = null
    /** Call SetConfigParams before Init; we apply after manager exists then clear. */
    private var pendingConfigParams: Map<String, String>? = null

    /**
     * Creates the manager, replays buffered settings, then starts the manager's initialization.
     * completionCallback runs immediately when a manager already exists or no Unity activity is
     * available, and otherwise from the manager's completion. A second call while the first is
     * still initializing also reports completion at once, even though isInitialized may still be
     * false. When the activity is null nothing is stored, so a later call can try again.
     */
    @JvmStatic
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        adCachedCallback: IAdsDelegateCallbacks.AdCachedCallback?,
        adClickedCallback: IAdsDelegateCallbacks.AdClickedCallback?,
        adClosedCallback: IAdsDelegateCallbacks.AdClosedCallback?,
        adDisplayedCallback: IAdsDelegateCallbacks.AdDisplayedCallback?,
        adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback?,
        adRewardedCallback: IAdsDelegateCallbacks.AdRewardedCallback?,
        adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
        bannerAdShownCallback: IAdsDelegateCallbacks.BannerAdShownCallback?,
        evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?,
        completionCallback: Runnable
    ) {
        Log.d(TAG, "Initialize - ProjectId: $projectId, Environment: $environment, PlayerId: $playerId")

        // Once a manager exists, repeated calls only report completion.
        if (wildlifeAdsManager != null) {
            Log.w(TAG, "Already initialized or initialization in progress — ignoring redundant initialize() call")
            completionCallback.run()
            return
        }

        // Read at call time and passed both to the manager's constructor and to its initialize
        // call.
        val activity = UnityPlayer.currentActivity
        if (activity == null) {
            Log.e(TAG, "Unity activity is null")
            completionCallback.run()
            return
        }

        // Store callback for SDK-not-initialized errors
        this.adDisplayFailedCallback = adDisplayFailedCallback

        // Wraps the nine Unity-side callbacks, any of which may be null, into the single delegate
        // handed to the manager's initialize.
        val delegate = UnityAdsDelegate(
            adCachedCallback,
            adClickedCallback,
            adClosedCallback,
            adDisplayedCallback,
            adDisplayFailedCallback,
            adRewardedCallback,
            adImpressionCallback,
            bannerAdShownCallback,
            evaluateDisplayAttemptCallback
        )

        // Assigned before the pending settings are replayed so the replay can reach it, and so
        // that setters arriving from now on bypass the buffers.
        wildlifeAdsManager = WildlifeAdsManager(activity)

        // Apply metadata set before Init.
        pendingMetadata?.let { pending ->
            wildlifeAdsManager?.metadata?.let { metadata ->
                applyMetadata(pending, metadata)
            }
        }
        // Cleared after the replay so a later setMetadata goes to the manager and no stale
        // snapshot can be applied again.
        pendingMetadata = null

        // Apply user consent set before Init.
        pendingConsent?.let { hasConsent ->
            wildlifeAdsManager?.setUserConsent(hasConsent)
        }
        pendingConsent = null

        // Apply custom event params set before Init, then clear.
        pendingCustomEventParams?.let { params ->
            wildlifeAdsManager?.setCustomEventParams(params)
        }
        pendingCustomEventParams = null

        // Apply excluded event params set before Init, then clear.
        pendingExcludedEventParams?.let { keys ->
            wildlifeAdsManager?.setExcludedEventParams(keys)
        }
        pendingExcludedEventParams = null

        // Apply config params buffered before Init, then clear.
        pendingConfigParams?.let { params ->
            wildlifeAdsManager?.setConfigParams(params)
        }
        pendingConfigParams = null

        // Every buffered value is handed to the manager before this call, so initialization starts
        // with the settings Unity supplied earlier. isInitialized flips before completionCallback
        // runs, so code Unity runs on completion already sees the gated methods active.
        wildlifeAdsManager?.initialize(
            projectId, environment, playerId,
            activity, delegate
        ) {
            Log.d(TAG, "Wildlife Ads SDK initialization complete")
            isInitialized = true
            completionCallback.run()
        }
    }

    @JvmStatic
    fun updatePlayerId(playerId: String) {
        // Unlike the setters below, a player id sent before initialization completes is dropped
        // rather than buffered.
        if (!isInitialized) return
        Log.d(TAG, "UpdatePlayerId: $playerId")
        wildlifeAdsManager?.updatePlayerId(playerId)
    }

    /**
     * Unity SDK: notify the wrapped SDK of the user's consent state to show personalized ads.
     * Safe to call before [initialize] — the value is buffered and applied after the manager is created.
     */
    @JvmStatic
    fun setUserConsent(hasConsent: Boolean) {
        Log.d(TAG, "SetUserConsent: $hasConsent")
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setUserConsent(hasConsent)
        } else {
            // Only the latest value is kept; initialize replays it and then clears it.
            pendingConsent = hasConsent
        }
    }

    /** Called from Unity: pass primitive fields; we build and pass to metadata. playerCreationDate is ISO 8601 (yyyy-MM-dd'T'HH:mm:ss'Z', UTC); playerSegment is \n + |; customValues is \n + | + 3 fields. */
    @JvmStatic
    fun setMetadata(
        payingUser: Boolean,
        iapTotalSpendUsdCents: Int,
        playerFunnelStep: String?,
        playerCreationDate: String?,
        segmentName: String?,
        customValues: String?,
        playerSegment: String?
    ) {
        // The fields are wrapped in a PendingMetadata either way, so the same applyMetadata path
        // serves both immediate and replayed calls.
        Log.d(TAG, "SetMetadata - payingUser=$payingUser, iapTotalSpendUsdCents=$iapTotalSpendUsdCents")
        val pending = PendingMetadata(
            payingUser = payingUser,
            iapTotalSpendUsdCents = iapTotalSpendUsdCents,
            playerFunnelStep = playerFunnelStep,
            playerCreationDate = playerCreationDate,
            segmentName = segmentName,
            customValues = customValues,
            playerSegment = playerSegment
        )
        val metadata = wildlifeAdsManager?.metadata
        if (metadata == null) {
            // Manager not created yet: buffer and apply after the manager is created.
            pendingMetadata = pending
        } else {
            applyMetadata(pending, metadata)
        }
    }

    /**
     * Writes a whole snapshot. Every standard field is set on each call, and empty strings are
     * passed as null rather than as empty values.
     */
    private fun applyMetadata(pending: PendingMetadata, metadata: IWildAdsMetadata) {
        metadata.setPayingUser(pending.payingUser)
        metadata.setIapTotalSpendUSDCents(pending.iapTotalSpendUsdCents)
        metadata.setPlayerFunnelStep(pending.playerFunnelStep?.takeIf { it.isNotEmpty() })

        // Player creation date is an ISO 8601 UTC string (yyyy-MM-dd'T'HH:mm:ss'Z'); unparsable values become null.
        val date: Date? = pending.playerCreationDate
            ?.takeIf { it.isNotEmpty() }
            ?.let(::parseIso8601Metadata)
        metadata.setPlayerCreationDate(date)

        metadata.setSegmentName(pending.segmentName?.takeIf { it.isNotEmpty() })

        // Set player segment (format: \n + key|value)
        metadata.setPlayerSegment(parsePlayerSegment(pending.playerSegment))
        // Clear custom metadata before applying the new snapshot.
        metadata.removeAll()
        // Set custom values (format: \n + type|key|value)
        if (!pending.customValues.isNullOrEmpty()) {
            // Custom values are written after removeAll. Keys sent by an earlier call but missing
            // from this one are therefore not written again here, and a null or empty customValues
            // writes none.
            applyCustomValues(pending.customValues, metadata)
        }
    }

    /**
     * Example: a newline, then tier|gold, a newline, then region|eu splits into an empty line that
     * is skipped and two pairs, giving the map tier to gold and region to eu. A repeated key keeps
     * its last value.
     */
    private fun parsePlayerSegment(serializedPlayerSegment: String?): Map<String, String> {
        if (serializedPlayerSegment.isNullOrEmpty()) return emptyMap()
        val playerSegment = mutableMapOf<String, String>()
        for (line in serializedPlayerSegment.split("\n")) {
            if (line.isEmpty()) continue
            // Escaped pipes stay inside a part, so keys and values may contain them. Lines with
            // more or fewer than two parts, such as a|b|c or a alone, are dropped silently.
            val parts = line.splitOnUnescapedPipes()
            if (parts.size != 2) continue
            playerSegment[parts[0].unescapeWireValue()] = parts[1].unescapeWireValue()
        }
        return playerSegment
    }

    /**
     * Built on first use and reused by every date parse in this object. The pattern quotes T and
     * Z, so Z must appear literally, and the UTC time zone set here, not the string, decides the
     * offset.
     */
    private val iso8601MetadataFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * Any parse failure becomes null instead of an exception, so callers simply skip the value.
     */
    private fun parseIso8601Metadata(value: String): Date? = runCatching {
        iso8601MetadataFormatter.parse(value)
    }.getOrNull()

    /**
     * Each line is type|key|value, and the value is passed before the key in every metadata
     * setter. Example: i|level|12 calls setInt(12, level).
     */
    private fun applyCustomValues(serializedCustomValues: String, metadata: IWildAdsMetadata) {
        for (line in serializedCustomValues.split("\n")) {
            if (line.isEmpty()) continue
            val parts = line.splitOnUnescapedPipes()
            if (parts.size != 3) continue
            // Only the first character of the type field counts, so int is read as i. An empty
            // type field skips the line, and a character other than s, b, i, d or t is ignored.
            val type = parts[0].firstOrNull() ?: continue
            val key = parts[1].unescapeWireValue()
            val value = parts[2].unescapeWireValue()
            // Values that fail conversion, such as i|level|abc, are skipped rather than stored as
            // defaults. For b, anything other than exactly true, including True, is stored as
            // false.
            when (type) {
                's' -> metadata.set(value, key)
                'b' -> metadata.setBool(value == "true", key)
                'i' -> value.toIntOrNull()?.let { metadata.setInt(it, key) }
                'd' -> value.toDoubleOrNull()?.let { metadata.setDouble(it, key) }
                't' -> parseIso8601Metadata(value)?.let { metadata.setDate(it, key) }
            }
        }
    }

    /**
     * Splits only on pipes not preceded by a backslash and keeps each escape pair intact so
     * unescapeWireValue can decode it later. Example: a, backslash, pipe, b, pipe, c yields
     * a-backslash-pipe-b and c. The last part is always added, so the result is never empty, and a
     * line ending in a pipe gets an empty last part.
     */
    private fun String.splitOnUnescapedPipes(): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var isEscaped = false

        for (ch in this) {
            when {
                isEscaped -> {
                    // Both characters are kept, so an escaped pipe is never treated as a separator
                    // here but still reaches the decoder.
                    current.append('\\')
                    current.append(ch)
                    isEscaped = false
                }
                ch == '\\' -> isEscaped = true
                ch == '|' -> {
                    parts += current.toString()
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
        }

        parts += current.toString()
        return parts
    }

    /**
     * A backslash followed by a backslash, a pipe or n decodes to a backslash, a pipe or a
     * newline. A backslash before any other character is kept, so backslash-t stays as two
     * characters. A lone backslash at the very end is dropped, because the pending escape is never
     * consumed.
     */
    private fun String.unescapeWireValue(): String {
        val out = StringBuilder(length)
        var isEscaped = false

        for (ch in this) {
            when {
                isEscaped -> {
                    when (ch) {
                        '\\' -> out.append('\\')
                        '|' -> out.append('|')
                        'n' -> out.append('\n')
                        else -> {
                            out.append('\\')
                            out.append(ch)
                        }
                    }
                    isEscaped = false
                }
                ch == '\\' -> isEscaped = true
                else -> out.append(ch)
            }
        }

        return out.toString()
    }

    /// Zip parallel key[]/value[] arrays (only the first `count` entries are valid)
    /// into a `Map<String, String>`. Skips empty keys.
    private fun zipParams(keys: Array<String>?, values: Array<String>?, count: Int): Map<String, String> {
        if (keys == null || values == null || count <= 0) return emptyMap()
        // n guards against arrays shorter than count. Example: keys a, empty, c with values 1, 2,
        // 3, 4 and count 5 give n = 3 and the map a=1, c=3.
        val n = minOf(count, keys.size, values.size)
        val out = mutableMapOf<String, String>()
        for (i in 0 until n) {
            val k = keys[i]
            // A repeated key keeps the value from its last occurrence.
            if (k.isNotEmpty()) out[k] = values[i]
        }
        return out
    }

    /// Unity SDK: set custom event parameters.
    /// Before Init the params are buffered and merged by key.
    @JvmStatic
    fun setCustomEventParams(keys: Array<String>, values: Array<String>, count: Int) {
        // Once the manager exists, the zipped map is passed straight to it, even when empty.
        // Before that, maps merge by key, with later values winning. Example: a buffered a=1 plus
        // a=2, b=3 gives a=2, b=3.
        val map = zipParams(keys, values, count)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setCustomEventParams(map)
        } else {
            // Buffer the params and merge by key.
            pendingCustomEventParams = (pendingCustomEventParams ?: emptyMap()) + map
        }
    }

    @JvmStatic
    fun clearCustomEventParams() {
        // Clearing the buffer as well as the manager means a clear issued before initialize also
        // discards params set earlier, so none are replayed.
        pendingCustomEventParams = null
        wildlifeAdsManager?.clearCustomEventParams()
    }

    /// Unity SDK: forward a custom event to the SDK.
    /// Empty-key entries are skipped.
    @JvmStatic
    fun trackAppEvent(eventName: String, keys: Array<String>, values: Array<String>, count: Int) {
        // Neither gated nor buffered. Before the manager exists the event is dropped, and between
        // creation and completion it is forwarded.
        val map = zipParams(keys, values, count)
        wildlifeAdsManager?.trackAppEvent(eventName, map)
    }

    /// Unity SDK: set ad-config parameters.
    /// Parallel-ordered key[]/value[] arrays (only the first count entries are valid).
    @JvmStatic
    fun setConfigParams(keys: Array<String>, values: Array<String>, count: Int) {
        val map = zipParams(keys, values, count)
        // An all-empty or zero-count input is ignored here, whereas setCustomEventParams forwards
        // empty maps.
        if (map.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setConfigParams(map)
        } else {
            // Merges by key the same way as the custom event params, with later values overwriting
            // earlier ones.
            pendingConfigParams = (pendingConfigParams ?: emptyMap()) + map
        }
    }

    /// Unity SDK: remove ad-config parameters by key (full strings, not prefixes).
    @JvmStatic
    fun removeConfigParams(keys: Array<String>) {
        val keySet = keys.toSet()
        if (keySet.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.removeConfigParams(keySet)
        } else {
            // With nothing buffered the removal has no effect and is not remembered, so config
            // params set after it are unaffected.
            pendingConfigParams = pendingConfigParams?.minus(keySet)
        }
    }

    @JvmStatic
    fun removeCustomEventParams(keys: Array<String>) {
        val keySet = keys.toSet()
        if (keySet.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.removeCustomEventParams(keySet)
        } else {
            // Behaves like removeConfigParams: it only edits an existing buffer before initialize.
            pendingCustomEventParams = pendingCustomEventParams?.minus(keySet)
        }
    }

    /// Unity SDK: exclude custom event parameter keys.
    @JvmStatic
    fun setExcludedEventParams(keys: Array<String>) {
        val keySet = keys.toSet()
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setExcludedEventParams(keySet)
        } else {
            // The buffered set is replaced, not merged, so only the last call's keys are replayed.
            // An empty array buffers an empty set, which is still replayed.
            pendingExcludedEventParams = keySet
        }
    }

    @JvmStatic
    fun clearExcludedEventParams() {
        // Like clearCustomEventParams, this drops any buffered keys so initialize has nothing to
        // replay.
        pendingExcludedEventParams = null
        wildlifeAdsManager?.clearExcludedEventParams()
    }

    // Ad Display Opportunity APIs

    @JvmStatic
    fun evaluateShowRewardedButtonOpportunity(placementId: String): Boolean {
        // Every gated query below returns the same default before completion: false, 0 or an empty
        // string. Callers cannot tell not-ready apart from a genuine false or zero.
        if (!isInitialized) return false
        return wildlifeAdsManager?.evaluateShowRewardedButtonOpportunity(placementId) ?: false
    }

    @JvmStatic
    fun reportRewardedButtonAnalytics(placementId: String) {
        if (!isInitialized) return
        wildlifeAdsManager?.reportRewardedButtonAnalytics(placementId)
    }

    @JvmStatic
    fun isRewardedAdReady(placementId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isRewardedAdReady(placementId) ?: false
    }

    @JvmStatic
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isRewardedAdUnitLoaded(adUnitId) ?: false
    }

    @JvmStatic
    fun isInterstitialAdReady(): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isInterstitialAdReady() ?: false
    }

    @JvmStatic
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isInterstitialAdUnitLoaded(adUnitId) ?: false
    }

    @JvmStatic
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    fun loadRewardedAd(adUnitId: String) {
        // Before completion the load is skipped silently. After it, nothing here catches what the
        // manager throws, so the exceptions listed in @Throws reach the caller.
        if (!isInitialized) return
        wildlifeAdsManager?.loadRewardedAd(adUnitId)
    }

    @JvmStatic
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    fun loadInterstitialAd(adUnitId: String) {
        if (!isInitialized) return
        wildlifeAdsManager?.loadInterstitialAd(adUnitId)
    }

    /**
     * Reports the failure through the global callback given to initialize, using -1 as the error
     * code, zeros for numeric fields and empty strings for the serialized ones. These match the
     * placeholder values the show methods send to onAdDisplayed.onError.
     */
    private fun notifyDisplayFailedBeforeInit(placementId: String, adTypeInt: Int) {
        adDisplayFailedCallback?.onAdDisplayFailed(
            -1, "SDK not initialized", 0, 0.0, placementId, adTypeInt,
            "", "", "", "", ""
        )
    }

    // Ads Display APIs
    // `onAdDisplayed` fires once the display attempt resolves (success or error).

    @JvmStatic
    fun showRewardedAd(
        placementId: String,
        opportunityId: String?,
        onAdRewarded: IAdCallbacks.AdInfoCallback,
        onAdClosed: IAdCallbacks.AdInfoCallback,
        onAdDisplayed: IAdCallbacks.DisplayedCallback,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int
    ) {
        Log.d(TAG, "ShowRewardedAd - PlacementId: $placementId")
        // Before completion the caller receives two failure notifications, the per-call
        // onAdDisplayed.onError and the global display-failed callback, and no other callbacks
        // fire for this call.
        if (!isInitialized) {
            onAdDisplayed.onError(placementId, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized")
            notifyDisplayFailedBeforeInit(placementId, mapAdTypeToInt(AdType.REWARDED))
            return
        }
        // A null or malformed opportunityId becomes a null UUID instead of an error, so the show
        // still proceeds.
        val uuid = opportunityId?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        val manager = wildlifeAdsManager ?: return
        val customParams = zipParams(customParamKeys, customParamValues, customParamCount)

        // The three lambdas handle the reward, close and display-result events. Each flattens
        // AdOpportunityData into the same nine arguments, and placementId echoes this method's
        // argument rather than a value from data. The display-result lambda adds an error code and
        // message when adError is non-null.
        manager.showRewardedAd(
            placementId,
            uuid,
            { data ->
                Log.d(TAG, "Rewarded ad - reward earned")
                onAdRewarded.onCallback(
                    placementId,
                    mapMediationIdToInt(data.mediationId),
                    data.revenue,
                    mapAdTypeToInt(data.placementAdType),
                    data.opportunityId,
                    serializeStrategy(data),
                    serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(data.cachedRewardedAdInfos),
                    serializeWildAdInfoList(data.displayedAdInfos)
                )
            },
            { data ->
                Log.d(TAG, "Rewarded ad closed")
                onAdClosed.onCallback(
                    placementId,
                    mapMediationIdToInt(data.mediationId),
                    data.revenue,
                    mapAdTypeToInt(data.placementAdType),
                    data.opportunityId,
                    serializeStrategy(data),
                    serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(data.cachedRewardedAdInfos),
                    serializeWildAdInfoList(data.displayedAdInfos)
                )
            },
            { data, adError ->
                if (adError != null) {
                    Log.e(TAG, "Rewarded ad error: ${adError.message}")
                    // A null error message is replaced by Unknown error, so Unity always receives
                    // a string.
                    onAdDisplayed.onError(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos),
                        mapAdErrorToCode(adError),
                        adError.message ?: "Unknown error"
                    )
                } else {
                    Log.d(TAG, "Rewarded ad shown successfully")
                    onAdDisplayed.onSuccess(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos)
                    )
                }
            },
            customParams
        )
    }

    @JvmStatic
    fun showInterstitialAd(
        placementId: String,
        opportunityId: String?,
        onAdClosed: IAdCallbacks.AdInfoCallback,
        onAdDisplayed: IAdCallbacks.DisplayedCallback,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int
    ) {
        Log.d(TAG, "ShowInterstitialAd - PlacementId: $placementId")
        // Uses the same gating and opportunity-id handling as showRewardedAd. There is no reward
        // event here, so only the close and display-result events are forwarded.
        if (!isInitialized) {
            onAdDisplayed.onError(placementId, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized")
            notifyDisplayFailedBeforeInit(placementId, mapAdTypeToInt(AdType.INTERSTITIAL))
            return
        }
        val uuid = opportunityId?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        val manager = wildlifeAdsManager ?: return
        val customParams = zipParams(customParamKeys, customParamValues, customParamCount)

        manager.showInterstitialAd(
            placementId,
            uuid,
            { data ->
                Log.d(TAG, "Interstitial ad closed")
                onAdClosed.onCallback(
                    placementId,
                    mapMediationIdToInt(data.mediationId),
                    data.revenue,
                    mapAdTypeToInt(data.placementAdType),
                    data.opportunityId,
                    serializeStrategy(data),
                    serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(data.cachedRewardedAdInfos),
                    serializeWildAdInfoList(data.displayedAdInfos)
                )
            },
            { data, adError ->
                if (adError != null) {
                    Log.e(TAG, "Interstitial ad error: ${adError.message}")
                    onAdDisplayed.onError(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos),
                        mapAdErrorToCode(adError),
                        adError.message ?: "Unknown error"
                    )
                } else {
                    Log.d(TAG, "Interstitial ad shown successfully")
                    onAdDisplayed.onSuccess(
                        placementId,
                        mapMediationIdToInt(data.mediationId),
                        data.revenue,
                        mapAdTypeToInt(data.placementAdType),
                        data.opportunityId,
                        serializeStrategy(data),
                        serializeWildAdInfoList(data.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(data.cachedRewardedAdInfos),
                        serializeWildAdInfoList(data.displayedAdInfos)
                    )
                }
            },
            customParams
        )
    }

    // Banner APIs

    @JvmStatic
    fun showBanner(position: Int) {
        if (!isInitialized) return
        Log.d(TAG, "ShowBanner - Position: $position")

        // Unity sends positions 0 to 5. Any other value, for example 7 or -1, falls back to
        // LEFT_RIGHT, the same as 0.
        val bannerPosition = when (position) {
            0 -> BannerAutoPosition.LEFT_RIGHT
            1 -> BannerAutoPosition.TOP_BOTTOM
            2 -> BannerAutoPosition.TOP
            3 -> BannerAutoPosition.BOTTOM
            4 -> BannerAutoPosition.LEFT
            5 -> BannerAutoPosition.RIGHT
            else -> BannerAutoPosition.LEFT_RIGHT
        }

        wildlifeAdsManager?.showBanner(bannerPosition)
    }

    @JvmStatic
    fun hideBanner() {
        if (!isInitialized) return
        Log.d(TAG, "HideBanner")
        wildlifeAdsManager?.hideBanner()
    }

    @JvmStatic
    fun destroyBanner() {
        if (!isInitialized) return
        Log.d(TAG, "DestroyBanner")
        wildlifeAdsManager?.destroyBanner()
    }

    // Impressions Utilities APIs

    @JvmStatic
    fun isMaxImpressionsPerDayEnabled(placementId: String, adType: Int): Boolean {
        // adType uses the codes produced by mapAdTypeToInt. Through mapAdType, any unknown code is
        // treated as interstitial.
        if (!isInitialized) return false
        return wildlifeAdsManager?.isMaxImpressionsPerDayEnabled(placementId, mapAdType(adType)) ?: false
    }

    @JvmStatic
    fun getMaxViews(placementId: String, adType: Int): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getMaxViews(placementId, mapAdType(adType)) ?: 0
    }

    @JvmStatic
    fun getRemainingViews(placementId: String, adType: Int): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getRemainingViews(placementId, mapAdType(adType)) ?: 0
    }

    @JvmStatic
    fun getSecondsToResetImpressionCount(placementId: String): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getSecondsToResetImpressionCount(placementId) ?: 0
    }

    // Advanced APIs

    @JvmStatic
    fun getPrioritizedRewardedAds(): String {
        // Each prioritized ad becomes one row of serializeWildAdInfoList. An empty list and the
        // not-initialized case both yield an empty string.
        if (!isInitialized) return ""
        return wildlifeAdsManager?.getPrioritizedRewardedAds()?.let { serializeWildAdInfoList(it) } ?: ""
    }

    @JvmStatic
    fun getPrioritizedInterstitialAds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.getPrioritizedInterstitialAds()?.let { serializeWildAdInfoList(it) } ?: ""
    }

    @JvmStatic
    fun getInterstitialAdUnitIds(): String {
        if (!isInitialized) return ""
        // One id per line. Both an empty list and the not-initialized case give an empty string.
        return wildlifeAdsManager?.getInterstitialAdUnitIds()?.joinToString("\n") ?: ""
    }

    @JvmStatic
    fun getRewardedAdUnitIds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.getRewardedAdUnitIds()?.joinToString("\n") ?: ""
    }

    @JvmStatic
    fun showDebugView() {
        if (!isInitialized) return
        Log.d(TAG, "ShowDebugView")
        wildlifeAdsManager?.showDebugView()
    }

    // Mapping helpers

    private fun mapAdType(adType: Int): AdType {
        // Reverses mapAdTypeToInt for 0 to 2. Any other code, such as -1 or 3, becomes
        // INTERSTITIAL, so an unknown code never fails.
        return when (adType) {
            0 -> AdType.REWARDED
            1 -> AdType.INTERSTITIAL
            2 -> AdType.BANNER
            else -> AdType.INTERSTITIAL // other values fall back to interstitial
        }
    }

    /**
     * An exhaustive when over the enum, with no else branch. A new AdType constant stops this from
     * compiling until it is mapped, and the same holds for mapMediationIdToInt and
     * mapAdNetworkToInt.
     */
    internal fun mapAdTypeToInt(adType: AdType): Int {
        return when (adType) {
            AdType.REWARDED -> 0
            AdType.INTERSTITIAL -> 1
            AdType.BANNER -> 2
        }
    }

    internal fun mapMediationIdToInt(mediationId: MediationId): Int {
        return when (mediationId) {
            MediationId.LEVEL_PLAY -> 0
            MediationId.MAX -> 1
            MediationId.X3M -> 2
            MediationId.TEST_MEDIATION -> 3
            MediationId.HEADLESS -> 4
        }
    }

    /**
     * Subtypes are matched in order, and any subtype not listed is reported as 99. These numbers
     * are the error codes onAdDisplayed.onError sends to Unity, so changing one changes what Unity
     * receives.
     */
    internal fun mapAdErrorToCode(error: AdError): Int {
        return when (error) {
            is AdError.DisabledPlacement -> 0
            is AdError.AdNotReady -> 1
            is AdError.MediationNotInitialized -> 10
            is AdError.AdPresentationFailed -> 3
            is AdError.DailyLimitReached -> 5
            is AdError.BreaksIntervalRule -> 6
            is AdError.BreaksPayingUserRule -> 7
            is AdError.BreaksFirstSessionRule -> 8
            is AdError.MemoryLimitReached -> 9
            is AdError.ConfigNotReady -> 11
            is AdError.LoadCanceled -> 12
            is AdError.FailedToLoad -> 13
            is AdError.FailedToInitializeMediation -> 14
            is AdError.NotEnoughTimeInBackground -> 15
            is AdError.IncompatibleConfig -> 16
            is AdError.AlreadyShowingAd -> 20
            else -> 99 // Unknown error
        }
    }

    /**
     * Gives each network a fixed integer used as the fourth column of serializeWildAdInfoList
     * rows.
     */
    private fun mapAdNetworkToInt(adNetwork: AdNetwork): Int {
        return when (adNetwork) {
            AdNetwork.AD_COLONY -> 0
            AdNetwork.AL_MEDIATION -> 1
            AdNetwork.APP_LOVIN -> 2
            AdNetwork.APPLOVIN_EXCHANGE -> 3
            AdNetwork.APS -> 4
            AdNetwork.BID_MACHINE -> 5
            AdNetwork.BIGO_ADS -> 6
            AdNetwork.CHART_BOOST -> 7
            AdNetwork.DIRECT_DEALS -> 8
            AdNetwork.DT_EXCHANGE -> 9
            AdNetwork.FACEBOOK -> 10
            AdNetwork.FYBER -> 11
            AdNetwork.ADMOB -> 12
            AdNetwork.HYPR_MX -> 13
            AdNetwork.IN_MOBI -> 14
            AdNetwork.IN_MOBI_NATIVE -> 15
            AdNetwork.IRON_SOURCE -> 16
            AdNetwork.LIFTOFF -> 17
            AdNetwork.MINTEGRAL -> 18
            AdNetwork.MOBILE_FUX -> 19
            AdNetwork.MOLOCO -> 20
            AdNetwork.OGURY -> 21
            AdNetwork.PANGLE -> 22
            AdNetwork.SCALEMONK -> 23
            AdNetwork.SMAAO -> 24
            AdNetwork.SUPER_AWESOME -> 25
            AdNetwork.TAP_JOY -> 26
            AdNetwork.TENCENT -> 27
            AdNetwork.UN -> 28
            AdNetwork.UNITY_ADS -> 29
            AdNetwork.VERVE -> 30
            AdNetwork.VUNGLE -> 31
            AdNetwork.YANDEX -> 32
            AdNetwork.UNKNOWN -> 33
        }
    }

    /**
     * Emits one line per ad with eight pipe-separated fields in this order: mediation code, bid
     * floor, network name, network code, revenue, precision, ad unit id and ad type code. Numbers
     * use Kotlin's default string form. An empty list gives an empty string, and there is no
     * trailing newline.
     */
    internal fun serializeWildAdInfoList(ads: List<WildAdInfo>): String {
        return ads.joinToString("\n") { ad ->
            "${mapMediationIdToInt(ad.mediationId)}|${ad.bidFloor}|${ad.adNetworkName}|${mapAdNetworkToInt(ad.adNetwork)}|${ad.revenue}|${ad.precision}|${ad.adUnitId}|${mapAdTypeToInt(ad.adType)}"
        }
    }

    /**
     * Sends the enum constant's name, so renaming a constant changes the string Unity receives.
     */
    internal fun serializeStrategy(opportunityData: AdOpportunityData): String {
        return opportunityData.impressionStrategy.name
    }
}
