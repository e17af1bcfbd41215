/*
 * Turns ad, banner, cache, initialization and config callbacks into named analytics events with
 * string parameters. Most reporting methods build an AnalyticsEvents object and hand its name and
 * parameters to sendAnalyticsEvent. That method drops blacklisted names, may add a "_lib" suffix,
 * and adds runtime, install, adapter, timing, metadata and memory fields. It then merges global
 * and per-call custom params, strips excluded keys, and sends the map through the platform wrapper
 * and the debug event store. State stored by the setters is read at each send, so it only affects
 * events sent after the setter runs.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger
import android.os.Bundle
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Gets its event transport and install id from platformWrapper, and memoryMonitor is queried again
 * for every event sent.
 */
class AnalyticsReporter(
    private val platformWrapper: IPlatformWrapper,
    private val memoryMonitor: IMemoryMonitor,
) : IAnalyticsReporter {
    /**
     * Null until setMediationAdapter is called; while null, events carry no sdkVersion or
     * mediation fields from enrichment.
     */
    private var activeMediationAdapter: IWildMediationAdapter? = null
    /**
     * While null, no blacklist or suffix rule applies. The Singular and Firebase checks compare
     * the flags with false, so those trackers run.
     */
    private var adsConfig: WildAdsConfig? = null
    private var metadata: IWildAdsMetadata? = null
    /**
     * Set only by initializationStart; enrichParams derives
     * milliseconds_since_initialization_start from it on every later event.
     */
    private var initializationStartTimestamp: Long? = null
    /**
     * Set only by initializationSuccess and used the same way for
     * milliseconds_since_initialization_success.
     */
    private var initializationSuccessTimestamp: Long? = null

    /** Caller-supplied custom parameters added to every SDK-originated analytics event. */
    @Volatile private var customEventParams: Map<String, String> = emptyMap()

    /** SDK-owned keys that a caller has already been warned about overriding. */
    private val warnedCustomParamCollisions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** SDK-owned keys to suppress from every SDK-originated analytics event. */
    @Volatile private var excludedEventParams: Set<String> = emptySet()

    /** Unique identifier generated once when this reporter is created. */
    val runtimeId: UUID = UUID.randomUUID()

    /**
     * Lazy, so the Firebase instance is first resolved on the first impression tracked, not when
     * the reporter is built.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy { Firebase.analytics }

    override fun setMediationAdapter(adapter: IWildMediationAdapter) {
        activeMediationAdapter = adapter
    }

    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    override fun setCustomEventParams(params: Map<String, String>) {
        // Merges into a new map and assigns it whole, so readers of the volatile field never see a
        // half-updated map. New values replace existing keys: {a=1} + {a=2, b=3} gives {a=2, b=3}.
        customEventParams = customEventParams + params
    }

    override fun removeCustomEventParams(keys: Set<String>) {
        // Keys that are not present are ignored; the result is again a new map.
        customEventParams = customEventParams - keys
    }

    override fun clearCustomEventParams() {
        customEventParams = emptyMap()
    }

    override fun setExcludedEventParams(keys: Set<String>) {
        // The keys are copied, so later changes to the caller's set do not change which keys are
        // stripped.
        excludedEventParams = keys.toSet()
    }

    override fun clearExcludedEventParams() {
        excludedEventParams = emptySet()
    }

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // The new config only affects events sent after this call.
        adsConfig = newConfig
    }

    // Banner auto-refresh
    override fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity) =
        with(AnalyticsEvents.Banner.StartAutoRefresh(opportunity)) { sendAnalyticsEvent(name, parameters) }

    override fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity) =
        with(AnalyticsEvents.Banner.PauseAutoRefresh(opportunity)) { sendAnalyticsEvent(name, parameters) }

    override fun bannerCacheFail(
        opportunity: BannerViewOpportunity,
        error: AdError,
    ) = with(AnalyticsEvents.Banner.CacheFail(opportunity, error)) { sendAnalyticsEvent(name, parameters) }

    override fun bannerCacheSuccess(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
    ) = with(AnalyticsEvents.Banner.CacheSuccess(opportunity, adInfo)) { sendAnalyticsEvent(name, parameters) }

    // Cache
    override fun cacheStart(request: CacheRequest) =
        with(AnalyticsEvents.Cache.Start(request)) { sendAnalyticsEvent(name, parameters) }

    override fun cacheSuccess(
        request: CacheRequest,
        adInfo: WildAdInfo,
    ) {
        // A missing provider is reported as an internal error event first, and the cache success
        // event is still sent afterwards.
        if (request.provider.isNullOrEmpty()) {
            internalError(
                source = "cache-success",
                errorCode = "MissingProvider",
                errorDescription = "mediation=${request.mediation} type=${request.adType} ad_unit=${request.adUnitId}",
            )
        }
        with(AnalyticsEvents.Cache.Success(request, adInfo.revenue)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun cacheFail(
        request: CacheRequest,
        error: AdError,
    ) = with(AnalyticsEvents.Cache.Fail(request, error)) { sendAnalyticsEvent(name, parameters) }

    override fun cacheSkip(
        mediation: MediationId,
        adType: AdType,
        error: AdError,
        retryCount: Int,
    ) {
        // A skipped cache attempt has no ad unit, network or provider, so the common params use
        // nulls and zero revenue.
        val params =
            AdsCommonParams(
                mediation = mediation.toString(),
                adType = adType,
                adNetworkName = null,
                adUnitId = null,
                revenue = 0.0,
                provider = null,
            )
        with(AnalyticsEvents.Cache.Skip(params, error, retryCount)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun cacheMiss(
        mediation: MediationId,
        adType: AdType,
    ) {
        // Built the same way as in cacheSkip, since a miss also has no loaded ad to describe.
        val params =
            AdsCommonParams(
                mediation = mediation.toString(),
                adType = adType,
                adNetworkName = null,
                adUnitId = null,
                revenue = 0.0,
                provider = null,
            )
        with(AnalyticsEvents.Cache.Miss(params)) { sendAnalyticsEvent(name, parameters) }
    }

    // View Attempt
    override fun viewAttempt(params: AdsViewParams) =
        with(AnalyticsEvents.View.Attempt(params, null)) {
            // The opportunity's customParams are passed as per-call params, so they override
            // global custom params for this event.
            sendAnalyticsEvent(name, parameters, params.customParams)
        }

    // View
    override fun viewStart(
        adOpportunityParams: AdOpportunityParams,
        adInfo: WildAdInfo,
    ) {
        // The view event is sent before revenue tracking. Both trackers swallow their own
        // failures, so the event is never lost to them.
        with(AnalyticsEvents.View.Start(adOpportunityParams, adInfo)) {
            sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams)
        }
        trackSingularRevenue(adInfo)
        trackFirebaseImpression(adInfo)
    }

    override fun bannerViewStart(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
        millisecondsSinceSessionLastImpression: Long?,
    ) {
        // Banner events pass no per-call custom params; only global custom params are merged into
        // them.
        with(AnalyticsEvents.View.BannerStart(opportunity, adInfo)) { sendAnalyticsEvent(name, parameters) }
        trackSingularRevenue(adInfo)
        trackFirebaseImpression(adInfo)
    }

    override fun viewFail(
        error: AdError,
        params: AdOpportunityParams,
        adInfo: WildAdInfo?,
    ) {
        // adInfo may be null here, so whatever ad fields the event carries come from
        // getAdsViewParams handling a missing ad.
        val adsViewParams = params.getAdsViewParams(adInfo)
        with(AnalyticsEvents.View.Fail(adsViewParams, error)) {
            sendAnalyticsEvent(name, parameters, params.customParams)
        }
    }

    override fun bannerViewFail(
        opportunity: BannerViewOpportunity,
        error: AdError,
        adInfo: WildAdInfo,
    ) {
        // Banner opportunities do not provide getAdsViewParams, so the view params are assembled
        // from the opportunity and the ad info directly.
        val adsViewParams =
            AdsViewParams(
                placement = opportunity.placementName,
                placementAdType = opportunity.adType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediation = adInfo.mediationId.toString(),
                opportunityId = opportunity.id.toString(),
                adType = adInfo.adType,
                creativeId = adInfo.creativeId,
            )
        with(AnalyticsEvents.View.Fail(adsViewParams, error)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun viewClick(
        adOpportunityParams: AdOpportunityParams,
        adInfo: WildAdInfo,
    ) {
        // The params are built by hand from the opportunity's placementId and placementAdType plus
        // the clicked ad's fields.
        val adsViewParams =
            AdsViewParams(
                placement = adOpportunityParams.placementId,
                placementAdType = adOpportunityParams.placementAdType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediation = adInfo.mediationId.toString(),
                opportunityId = adOpportunityParams.opportunityId.toString(),
                adType = adInfo.adType,
                creativeId = adInfo.creativeId,
            )
        with(AnalyticsEvents.View.Click(adsViewParams, adInfo)) {
            sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams)
        }
    }

    override fun bannerViewClick(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
    ) {
        val adsViewParams =
            AdsViewParams(
                placement = opportunity.placementName,
                placementAdType = opportunity.adType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                revenue = adInfo.revenue,
                mediation = adInfo.mediationId.toString(),
                opportunityId = opportunity.id.toString(),
                adType = adInfo.adType,
                creativeId = adInfo.creativeId,
            )
        with(AnalyticsEvents.View.Click(adsViewParams, adInfo)) { sendAnalyticsEvent(name, parameters) }
    }

    override fun viewClose(
        adOpportunityParams: AdOpportunityParams,
        adInfo: WildAdInfo,
    ) {
        // The close event carries the time since the view started, as measured by the opportunity
        // at this call.
        with(
            AnalyticsEvents.View.Close(
                common = adOpportunityParams.getAdsViewParams(adInfo),
                millisecondsSinceViewStart = adOpportunityParams.millisecondsSinceViewStart(),
                adInfo = adInfo,
            ),
        ) {
            sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams)
        }
    }

    override fun viewReward(
        adOpportunityParams: AdOpportunityParams,
        adInfo: WildAdInfo,
    ) {
        with(
            AnalyticsEvents.View.Reward(
                common = adOpportunityParams.getAdsViewParams(adInfo),
                millisecondsSinceViewStart = adOpportunityParams.millisecondsSinceViewStart(),
                adInfo = adInfo,
            ),
        ) {
            sendAnalyticsEvent(name, parameters, adOpportunityParams.customParams)
        }
    }

    override fun adRevenuePaid(adInfo: WildAdInfo) =
        with(AnalyticsEvents.Revenue.Paid(adInfo)) { sendAnalyticsEvent(name, parameters) }

    // Ad Opportunity
    override fun viewOpportunity(opportunityParams: AdOpportunityParams) =
        with(AnalyticsEvents.View.Opportunity(opportunityParams)) {
            sendAnalyticsEvent(name, parameters, opportunityParams.customParams)
        }

    override fun viewOpportunityFail(
        error: AdError,
        opportunityParams: AdOpportunityParams,
    ) = with(AnalyticsEvents.View.OpportunityFail(error, opportunityParams)) {
        sendAnalyticsEvent(name, parameters, opportunityParams.customParams)
    }

    override fun viewOpportunitySuccess(opportunityParams: AdOpportunityParams) =
        with(AnalyticsEvents.View.OpportunitySuccess(opportunityParams)) {
            sendAnalyticsEvent(name, parameters, opportunityParams.customParams)
        }

    // Rewarded Button View
    override fun rewardedButtonViewOpportunity(
        placement: String,
        opportunityId: UUID,
    ) = with(AnalyticsEvents.RewardedButtonView.Opportunity(placement, opportunityId)) {
        sendAnalyticsEvent(name, parameters)
    }

    override fun rewardedButtonViewStart(
        placement: String,
        opportunityId: UUID,
    ) = with(AnalyticsEvents.RewardedButtonView.Start(placement, opportunityId)) {
        sendAnalyticsEvent(name, parameters)
    }

    override fun rewardedButtonViewFail(
        placement: String,
        opportunityId: UUID,
        error: AdError,
    ) = with(AnalyticsEvents.RewardedButtonView.Fail(placement, opportunityId, error)) {
        sendAnalyticsEvent(name, parameters)
    }

    // User Consent
    override fun userConsentUpdate(
        hasConsent: Boolean,
        changed: Boolean,
    ) = with(AnalyticsEvents.UserConsent.Update(hasConsent, changed)) { sendAnalyticsEvent(name, parameters) }

    // Initialization
    override fun initializationStart() {
        initializationStartTimestamp = System.currentTimeMillis()
        // The timestamp is stored before sending, so the start event already carries
        // milliseconds_since_initialization_start of about zero.
        with(AnalyticsEvents.Initialization.Start("")) { sendAnalyticsEvent(name, parameters) }
    }

    override fun initializationSuccess(initializationStartTimestamp: Long) {
        // The success time is stored before sending. The parameter shadows the start field, which
        // is left unchanged here; the event uses the passed start time.
        initializationSuccessTimestamp = System.currentTimeMillis()
        with(AnalyticsEvents.Initialization.Success(initializationStartTimestamp)) {
            sendAnalyticsEvent(name, parameters)
        }
    }

    override fun initializationFail(
        initializationStartTimestamp: Long,
        retryCount: Int,
        error: AdError,
        failureReason: SdkInitFailureReason?,
    ) = with(AnalyticsEvents.Initialization.Fail(error, retryCount, initializationStartTimestamp, failureReason)) {
        sendAnalyticsEvent(name, parameters)
    }

    override fun configFetch(
        mediation: String,
        playerId: String,
        configSource: String,
        trigger: String,
        fetchDuration: Long,
        success: Boolean,
        errorCode: String?,
        errorDescription: String?,
    ) = with(
        AnalyticsEvents.Initialization.ConfigFetch(
            mediation = mediation,
            playerId = playerId,
            configSource = configSource,
            trigger = trigger,
            fetchDuration = fetchDuration,
            success = success,
            errorCode = errorCode,
            errorDescription = errorDescription,
        ),
    ) {
        sendAnalyticsEvent(name, parameters)
    }

    override fun configInvalid(
        mediation: String,
        field: String,
        value: String,
        reason: String,
    ) = with(
        AnalyticsEvents.Initialization.ConfigInvalid(
            mediation = mediation,
            configField = field,
            configValue = value,
            reason = reason,
        ),
    ) {
        sendAnalyticsEvent(name, parameters)
    }

    // Internal
    override fun internalError(
        source: String,
        errorCode: String,
        errorDescription: String,
    ) {
        // The error is logged locally before the event is built. The log line appears even when
        // the blacklist later drops the event.
        WildLogger.log("[$source] $errorCode: $errorDescription", LogLevel.ERROR)
        with(AnalyticsEvents.Internal.Error(source, errorCode, errorDescription)) {
            sendAnalyticsEvent(name, parameters)
        }
    }

    // Mediation Initialization
    override fun mediationInitializationStart(
        mediationId: String,
        sdkVersion: String,
    ) = with(
        AnalyticsEvents.Initialization.MediationStart(
            mediationId,
            sdkVersion,
            ConsentManager.getUserConsent(),
        ),
    ) { sendAnalyticsEvent(name, parameters) }

    override fun mediationInitializationSuccess(
        mediationId: String,
        sdkVersion: String,
        initializationStartTimestamp: Long,
    ) = with(
        AnalyticsEvents.Initialization.MediationSuccess(
            mediationId,
            sdkVersion,
            initializationStartTimestamp,
            ConsentManager.getUserConsent(),
        ),
    ) { sendAnalyticsEvent(name, parameters) }

    override fun mediationInitializationFail(
        mediationId: String,
        sdkVersion: String,
        initializationStartTimestamp: Long,
        error: AdError,
    ) = with(
        AnalyticsEvents.Initialization.MediationFail(
            mediation = mediationId,
            sdkVersion = sdkVersion,
            startTimestamp = initializationStartTimestamp,
            error = error,
        ),
    ) { sendAnalyticsEvent(name, parameters) }

    /**
     * This method is not part of IAnalyticsReporter, so callers need this concrete type. The error
     * type is taken from the thrown object's runtime class name.
     */
    fun webViewPreloadFail(
        mediationId: String,
        sdkVersion: String,
        error: Throwable,
    ) = with(
        AnalyticsEvents.Initialization.WebViewPreloadFail(
            mediation = mediationId,
            sdkVersion = sdkVersion,
            errorType = error::class.java.simpleName ?: "Unknown",
            errorMessage = error.message,
        ),
    ) {
        sendAnalyticsEvent(name, parameters)
    }

    override fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity) =
        with(AnalyticsEvents.Banner.ViewOpportunityStart(opportunity)) { sendAnalyticsEvent(name, parameters) }

    override fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity) =
        with(AnalyticsEvents.Banner.ViewOpportunityStop(opportunity)) { sendAnalyticsEvent(name, parameters) }

    override fun adUnderlaySkipped(opportunityParams: AdOpportunityParams) =
        with(AnalyticsEvents.AdUnderlay.Skipped(opportunityParams)) {
            sendAnalyticsEvent(name, parameters, opportunityParams.customParams)
        }

    // Privates

    private fun sendAnalyticsEvent(
        name: String,
        parameters: Map<String, String>,
        perCallCustomParams: Map<String, String> = emptyMap(),
    ) {
        // Kept in a var because a suffix rule may change the name that is sent and stored.
        var eventName = name
        val config = adsConfig
        if (config != null) {
            // Patterns that are not valid regular expressions are compared literally.
            if (config.analyticsBlacklist.any { pattern ->
                    try {
                        Regex(pattern).matches(eventName)
                    } catch (e: Exception) {
                        pattern == eventName
                    }
                }
            ) {
                // A blacklisted event is dropped before enrichment, so nothing reaches the
                // platform wrapper or the debug store.
                return
            }
            // Suffix rules are checked only for events that passed the blacklist, against the name
            // without the suffix, so "_lib" is appended at most once.
            if (config.analyticsLibSuffixList.any { pattern ->
                    try {
                        Regex(pattern).matches(eventName)
                    } catch (e: Exception) {
                        pattern == eventName
                    }
                }
            ) {
                eventName += "_lib"
            }
        }

        // Enrichment runs before the custom params are merged, which lets caller values override
        // SDK-added keys.
        val eventParams = enrichParams(parameters).also { mergeCustomParams(it, perCallCustomParams) }
        // Exclusion runs after the merge, so an excluded key is removed even when a caller
        // supplied it as a custom param. removeAll on the keys view removes those entries from the
        // map.
        if (excludedEventParams.isNotEmpty()) {
            eventParams.keys.removeAll(excludedEventParams)
        }
        platformWrapper.sendAnalyticsEvent(eventName, eventParams)
        // The debug store records the final name and parameters only after the send call returns.
        DebugAnalyticsEventStore.shared.addEvent(DebugAnalyticsEvent(eventName, eventParams))
    }

    /**
     * Applies global and per-ad-opportunity custom parameters to a copy of the
     * SDK-owned parameters. Global values are applied first and the per-call
     * opportunity values second, so per-call wins over global, which wins over
     * an SDK-owned key.
     */
    private fun mergeCustomParams(
        target: MutableMap<String, String>,
        perCallCustomParams: Map<String, String>,
    ) {
        // The volatile field is read once, so a concurrent setter cannot change the global params
        // between the emptiness check and the merge.
        val globalCustomParams = customEventParams
        if (globalCustomParams.isEmpty() && perCallCustomParams.isEmpty()) return

        // SDK keys are copied before any custom value is applied. A key added by the global params
        // is therefore not treated as reserved when the per-call params set it again.
        val sdkKeys = HashSet(target.keys)
        applyCustomParams(target, globalCustomParams, sdkKeys)
        applyCustomParams(target, perCallCustomParams, sdkKeys)
    }

    /** Applies one custom-parameter map; later callers (per-call) overwrite earlier ones (global). */
    private fun applyCustomParams(
        target: MutableMap<String, String>,
        custom: Map<String, String>,
        sdkKeys: Set<String>,
    ) {
        for ((key, value) in custom) {
            // Empty keys are skipped in both the global and the per-call maps.
            if (key.isEmpty()) continue
            // Warn once per key when a caller value overrides a reserved SDK key.
            if (key in sdkKeys && warnedCustomParamCollisions.add(key)) {
                // add returns false once a key is recorded, so each reserved key warns once for
                // the life of this reporter. If global and per-call params both set "mediation",
                // it warns once.
                WildLogger.log(
                    "Custom analytics param '$key' overrides a reserved SDK key; using the game value.",
                    LogLevel.WARNING,
                )
            }
            // The caller's value is written whether or not a warning was logged.
            target[key] = value
        }
    }

    private fun trackSingularRevenue(adInfo: WildAdInfo) {
        // Comparing with false means that a missing config or a true flag both allow tracking.
        if (adsConfig?.trackSingularRevenue == false) return
        try {
            // Revenue is reported unchanged, with the currency fixed to USD. Catching Throwable
            // also covers runtime errors such as a missing SDK class.
            Singular.adRevenue(SingularAdData(adInfo.adNetworkName, "USD", adInfo.revenue))
        } catch (_: Throwable) {
            // Tracking failures are ignored.
        }
    }

    private fun trackFirebaseImpression(adInfo: WildAdInfo) {
        // The same null-means-enabled rule as for Singular, using the Firebase flag.
        if (adsConfig?.trackFirebaseAnalytics == false) return
        try {
            // Uses Firebase's ad_impression event with its standard ad parameter names and the
            // same USD revenue value.
            firebaseAnalytics.logEvent(
                "ad_impression",
                Bundle().apply {
                    putString("ad_platform", adInfo.mediationId.toString())
                    putString("ad_source", adInfo.adNetworkName)
                    putString("ad_unit_name", adInfo.adUnitId)
                    putString("ad_format", adInfo.adType.toFirebaseAdFormat())
                    putString("currency", "USD")
                    putDouble("value", adInfo.revenue)
                },
            )
        } catch (_: Throwable) {
            // Tracking failures are ignored.
        }
    }

    private fun AdType.toFirebaseAdFormat(): String =
        when (this) {
            AdType.INTERSTITIAL -> "Interstitial"
            AdType.REWARDED -> "RewardedVideo"
            AdType.BANNER -> "Banner"
        }

    private fun enrichParams(parameters: Map<String, String>): MutableMap<String, String> =
        parameters.toMutableMap().apply {
            put("runtime_id", runtimeId.toString())
            put("first_install_id", platformWrapper.getFirstInstallId())
            put("wild_ads_sdk_version", "1.11.1")

            // sdkVersion and mediation are added only once an adapter is set, and they replace any
            // value of the same name from the event.
            activeMediationAdapter?.let { adapter ->
                put("sdkVersion", adapter.version)
                put("mediation", adapter.id.toString())
            }

            // The elapsed time is computed at send time. A start at 1000 ms and a send at 1750 ms
            // put "750".
            initializationStartTimestamp?.let { initializationStart ->
                put("milliseconds_since_initialization_start", (System.currentTimeMillis() - initializationStart).toString())
            }
            initializationSuccessTimestamp?.let { initializationSuccess ->
                put("milliseconds_since_initialization_success", (System.currentTimeMillis() - initializationSuccess).toString())
            }

            // Each metadata entry becomes user_metadata_<key>, so metadata keys are kept apart
            // from the SDK's own names.
            metadata?.let { userMetadata ->
                userMetadata
                    .toDictionary()
                    .forEach { (k, v) ->
                        put("user_metadata_$k", v)
                    }
            }

            // The destructuring is read in order as free, used and total megabytes, and the
            // monitor is queried again for each event.
            val (freeMemoryMB, usedMemoryMB, totalMemoryMB) = memoryMonitor.getDeviceMemoryMB()
            put("free_memory_mb", freeMemoryMB.toString())
            put("used_memory_mb", usedMemoryMB.toString())
            put("total_memory_mb", totalMemoryMB.toString())
        }
}
