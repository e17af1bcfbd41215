/*
 * Defines the analytics events the ads code reports, each as an immutable data class with a fixed
 * event name and a parameters map of string keys to string values. Events are grouped into nested
 * objects by area: initialization, consent, views, banners, caching, memory, revenue, internal
 * errors and rewarded buttons. Most parameters are computed in getters, so timestamps and
 * durations are taken from the clock each time parameters is read rather than when the event is
 * built. The cache events' secondary constructors are the exception: they turn a CacheRequest into
 * the event and take their durations at construction. When maps are merged, a later put or putAll
 * replaces any value an earlier one wrote under the same key.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.WildAdInfo
import java.util.UUID

// Analytics events grouped by area; each event carries its name and its parameters
@Suppress("unused")
internal object AnalyticsEvents {

    // region Initialization

    object Initialization {
        /**
         * Reports only its name: parameters is always an empty map, and the constructor value is
         * not sent.
         */
        data class Start(val a: String) : IAnalyticsEvent {
            override val name: String = "ads:initialization-start"
            override val parameters: Map<String, String> get() = emptyMap()
        }

        /**
         * The duration is measured when parameters is read, not when the event is created. For
         * example, with startTimestamp 10000 and a read at 12500, initialization_duration is
         * "2500". Reading it twice can give two different values.
         */
        data class Success(val startTimestamp: Long) : IAnalyticsEvent {
            override val name: String = "ads:initialization-success"
            override val parameters: Map<String, String>
                get() = mapOf("initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString())
        }

        data class Fail(
            val error: AdError,
            val retryCount: Int,
            val startTimestamp: Long,
            val failureReason: SdkInitFailureReason? = null,
        ) : IAnalyticsEvent {
            override val name: String = "ads:initialization-fail"
            /**
             * Keys are written in order, and failure_reason is added only when a reason was given.
             * With no reason the map has four entries.
             */
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("error_code", error.errorCode())
                    // A null error message becomes the literal text "Unknown error", so the key is
                    // always present.
                    put("error_description", error.message ?: "Unknown error")
                    put("retry_count", retryCount.toString())
                    put("initialization_duration", (System.currentTimeMillis() - startTimestamp).toString())
                    if (failureReason != null) {
                        put("failure_reason", failureReason.value)
                    }
                }
        }

        /**
         * The mediation and SDK version are sent as given. A null consent becomes "unset", which
         * keeps "no answer yet" apart from an explicit "false".
         */
        data class MediationStart(
            val mediation: String,
            val sdkVersion: String,
            val userConsent: Boolean?,
        ) : IAnalyticsEvent {
            /**
             * The key "sdkVersion" is camelCase while the other keys are snake_case. Whoever
             * consumes these events matches on the exact strings, so renaming a key breaks that
             * matching.
             */
            override val name: String = "ads:mediation-initialization-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                )
        }

        /**
         * Combines the mediation start fields with an elapsed time measured from startTimestamp
         * when parameters is read. Consent is mapped the same way as in MediationStart.
         */
        data class MediationSuccess(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val userConsent: Boolean?,
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-success"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                    "user_consent" to (userConsent?.toString() ?: "unset"),
                )
        }

        data class MediationFail(
            val mediation: String,
            val sdkVersion: String,
            val startTimestamp: Long,
            val error: AdError,
        ) : IAnalyticsEvent {
            override val name: String = "ads:mediation-initialization-fail"
            /**
             * Builds a mutable map typed as a read-only Map. The entries are fixed, and the
             * duration is again measured at read time.
             */
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "mediation" to mediation,
                    "sdkVersion" to sdkVersion,
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                    "mediation_initialization_duration" to (System.currentTimeMillis() - startTimestamp).toString(),
                )
        }

        /**
         * Records one configuration fetch. Unlike the initialization events, fetchDuration is
         * measured by the caller and passed in. The platform defaults to "android" unless
         * overridden.
         */
        data class ConfigFetch(
            val mediation: String,
            val playerId: String,
            val configSource: String,
            val trigger: String,
            val fetchDuration: Long,
            val success: Boolean,
            val errorCode: String? = null,
            val errorDescription: String? = null,
            val configSize: Int? = null,
            val platform: String = "android",
        ) : IAnalyticsEvent {
            override val name: String = "ads:config-fetch"
            override val parameters: Map<String, String>
                get() = buildMap {
                    // The eight keys up to and including timestamp are always present. The three
                    // optional ones follow and appear only when non-null, so a successful fetch
                    // usually carries no error keys.
                    put("mediation", mediation)
                    put("player_id", playerId)
                    put("config_source", configSource)
                    put("config_fetch_trigger", trigger)
                    put("fetch_duration", fetchDuration.toString())
                    put("success", success.toString())
                    put("platform", platform)
                    // This is the wall-clock time at which parameters is read, not the time of the
                    // fetch itself.
                    put("timestamp", System.currentTimeMillis().toString())
                    errorCode?.let { put("error_code", it) }
                    errorDescription?.let { put("error_description", it) }
                    // The config size is an Int converted to its decimal string, for example 2048
                    // becomes "2048".
                    configSize?.let { put("config_size", it.toString()) }
                }
        }

        /**
         * Reports a single rejected configuration value. The reason goes under the failure_reason
         * key, the same key Initialization.Fail uses.
         */
        data class ConfigInvalid(
            val mediation: String,
            val configField: String,
            val configValue: String,
            val reason: String,
        ) : IAnalyticsEvent {
            override val name: String = "ads:config-invalid"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "mediation" to mediation,
                    "config_field" to configField,
                    "config_value" to configValue,
                    "failure_reason" to reason,
                )
        }

        /**
         * Reports a failed web view preload. The error type is sent under error_code, so it shares
         * that key with the events that use AdError codes.
         */
        data class WebViewPreloadFail(
            val mediation: String,
            val sdkVersion: String,
            val errorType: String,
            val errorMessage: String?,
        ) : IAnalyticsEvent {
            override val name: String = "ads:webview-preload-fail"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("mediation", mediation)
                    put("sdkVersion", sdkVersion)
                    put("error_code", errorType)
                    put("timestamp", System.currentTimeMillis().toString())
                    // The description is left out when the message is null or only whitespace, so
                    // a message of "   " yields no error_description key.
                    errorMessage?.takeIf { it.isNotBlank() }?.let { put("error_description", it) }
                }
        }
    }

    // endregion

    // region User Consent

    object UserConsent {
        /**
         * Both flags are sent as "true" or "false". changed lets consumers tell a repeated update
         * apart from a real change in consent.
         */
        data class Update(val hasConsent: Boolean, val changed: Boolean) : IAnalyticsEvent {
            override val name: String = "ads:user-consent-update"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "user_consent" to hasConsent.toString(),
                    "consent_changed" to changed.toString(),
                )
        }
    }

    // endregion

    // region Views

    object View {

        // region View Opportunities

        data class Opportunity(val adOpportunityParams: AdOpportunityParams) : IAnalyticsEvent {
            override val name: String = "ads:view-opportunity"
            /**
             * The three fixed keys are written first. analyticsParams() is merged afterwards, so
             * any of its entries under placement_ad_type, placement or opportunity_id replace the
             * fixed values.
             */
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement_ad_type", adOpportunityParams.placementAdType.stringValue)
                    put("placement", adOpportunityParams.placementId)
                    put("opportunity_id", adOpportunityParams.opportunityId.toString())
                    putAll(adOpportunityParams.analyticsParams())
                }
        }

        /**
         * Merges three maps in order: the opportunity's analytics params, then the ad's internal
         * params, then the view params derived from both. On any shared key the last source wins,
         * so getAdsViewParams' dictionary has the final say.
         */
        data class Start(val adOpportunityParams: AdOpportunityParams, val adInfo: WildAdInfo) : IAnalyticsEvent {
            override val name: String = "ads:view-start"
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(adOpportunityParams.analyticsParams())
                    putAll(adInfo.internalParams)
                    putAll(adOpportunityParams.getAdsViewParams(adInfo).dictionary)
                }
        }

        /**
         * Has the same parameter layout as Opportunity and differs only in the event name, so the
         * two can be matched by opportunity_id.
         */
        data class OpportunitySuccess(val adOpportunityParams: AdOpportunityParams) : IAnalyticsEvent {
            override val name: String = "ads:view-opportunity-success"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement_ad_type", adOpportunityParams.placementAdType.stringValue)
                    put("placement", adOpportunityParams.placementId)
                    put("opportunity_id", adOpportunityParams.opportunityId.toString())
                    putAll(adOpportunityParams.analyticsParams())
                }
        }

        data class OpportunityFail(val error: AdError, val adOpportunityParams: AdOpportunityParams) : IAnalyticsEvent {
            override val name: String = "ads:view-opportunity-fail"
            /**
             * analyticsParams() is merged last here as well, so it can replace even error_code or
             * error_description if it contains those keys.
             */
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement_ad_type", adOpportunityParams.placementAdType.stringValue)
                    put("placement", adOpportunityParams.placementId)
                    put("opportunity_id", adOpportunityParams.opportunityId.toString())
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    putAll(adOpportunityParams.analyticsParams())
                }
        }

        // endregion

        // region View Common Events

        data class Attempt(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo? = null
        ) : IAdsViewEvent {
            override val name: String = "ads:view-attempt"
            override val parameters: Map<String, String> get() = common.dictionary
        }

        data class Fail(
            override val common: AdsViewParams,
            val error: AdError,
        ) : IAdsViewEvent {
            /**
             * Unlike the other view events, Fail has no ad, so its adInfo is fixed to null.
             */
            override val name: String = "ads:view-fail"
            /**
             * The type Nothing? admits only null, so this event can never carry ad info while
             * still meeting the interface.
             */
            override val adInfo: Nothing? = null
            override val parameters: Map<String, String>
                get() = common.dictionary + mapOf("error_code" to error.errorCode(), "error_description" to (error.message
                    ?: "Unknown error"))
        }

        /**
         * The time since view start is supplied by the caller, not measured here, so the value
         * reflects when the reward was observed.
         */
        data class Reward(
            override val common: AdsViewParams,
            val millisecondsSinceViewStart: Long,
            override val adInfo: WildAdInfo,
        ) : IAdsViewEvent {
            override val name: String = "ads:view-reward"
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("milliseconds_since_view_start", millisecondsSinceViewStart.toString())
                    // The ad's internal params are merged last, so they override both the common
                    // view keys and milliseconds_since_view_start if they share a key.
                    putAll(adInfo.internalParams)
                }
        }

        /**
         * Combines the common view params with the ad's internal params. The ad's entries win on
         * any shared key.
         */
        data class Click(
            override val common: AdsViewParams,
            override val adInfo: WildAdInfo,
        ) : IAdsViewEvent {
            override val name: String = "ads:view-click"
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    putAll(adInfo.internalParams)
                }
        }

        /**
         * Has the same layout as Reward under a different name, with the elapsed time again passed
         * in by the caller.
         */
        data class Close(
            override val common: AdsViewParams,
            val millisecondsSinceViewStart: Long,
            override val adInfo: WildAdInfo,
        ) : IAdsViewEvent {
            override val name: String = "ads:view-close"
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("milliseconds_since_view_start", millisecondsSinceViewStart.toString())
                    putAll(adInfo.internalParams)
                }
        }

        /**
         * Uses the same event name as View.Start, so banner and full-screen view starts are
         * reported as one event kind and told apart only by their parameters.
         */
        data class BannerStart(
            val opportunity: BannerViewOpportunity,
            override val adInfo: WildAdInfo,
        ) : IAdsViewEvent {
            override val name: String = "ads:view-start"

            // View parameters built from the banner opportunity and the shown ad
            override val common: AdsViewParams = AdsViewParams(
                opportunity.placementName,
                opportunity.adType,
                adInfo.adNetworkName,
                adInfo.adUnitId,
                adInfo.revenue,
                adInfo.mediationId.toString(),
                opportunity.id.toString(),
                adInfo.adType,
                adInfo.creativeId,
            )

            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    putAll(adInfo.internalParams)
                }
        }

        // endregion
    }

    /**
     * Uses the same parameter layout as View.Opportunity: three fixed keys, which
     * analyticsParams() can override.
     */
    object AdUnderlay {
        data class Skipped(val adOpportunityParams: AdOpportunityParams) : IAnalyticsEvent {
            override val name: String = "ads:underlay-skipped"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("placement_ad_type", adOpportunityParams.placementAdType.stringValue)
                    put("placement", adOpportunityParams.placementId)
                    put("opportunity_id", adOpportunityParams.opportunityId.toString())
                    putAll(adOpportunityParams.analyticsParams())
                }
        }
    }

    // region Banner View Events

    object Banner {
        /**
         * Identifies a banner opportunity only by its placement name and id. The matching stop
         * event has the same two keys plus a duration.
         */
        data class ViewOpportunityStart(val opportunity: BannerViewOpportunity) : IAnalyticsEvent {
            override val name: String = "ads:banner-view-opportunity-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }

        data class ViewOpportunityStop(val opportunity: BannerViewOpportunity) : IAnalyticsEvent {
            override val name: String = "ads:banner-view-opportunity-stop"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "milliseconds_since_opportunity_start" to opportunity.millisecondsSinceStart().toString(),
                )
        }

        data class CacheFail(
            val opportunity: BannerViewOpportunity,
            val error: AdError,
        ) : IAnalyticsEvent {
            override val name: String = "ads:banner-cache-fail"
            /**
             * The error's waterfall params are applied last with putAll, so they replace
             * placement, opportunity_id or the error keys if they share a name.
             */
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                ).apply { putAll(error.waterfallParams) }
        }

        data class CacheSuccess(val opportunity: BannerViewOpportunity, val adInfo: WildAdInfo) : IAnalyticsEvent {
            override val name: String = "ads:banner-cache-success"
            override val parameters: Map<String, String>
                get() = mutableMapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString()
                ).apply {
                    putAll(adInfo.internalParams)
                    putAll(adInfo.waterfallParams)
                }
        }

        /**
         * Sends the same two keys as the pause event. Only the name tells starting and pausing
         * auto-refresh apart.
         */
        data class StartAutoRefresh(val opportunity: BannerViewOpportunity) : IAnalyticsEvent {
            override val name: String = "ads:banner-start-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }

        data class PauseAutoRefresh(val opportunity: BannerViewOpportunity) : IAnalyticsEvent {
            override val name: String = "ads:banner-pause-auto-refresh"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to opportunity.placementName,
                    "opportunity_id" to opportunity.id.toString(),
                )
        }
    }

    // endregion

    // endregion

    // region Cache

    object Cache {
        /**
         * Sent when a cache request begins. The cache attempt id and retry count let later success
         * and fail events be linked back to this request.
         */
        data class Start(
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val strategy: CacheStrategy,
            val perUnitParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            override val name: String = "ads:cache-request"
            /**
             * The provider is set to an empty string because no ad has loaded yet. Fail does the
             * same, and only Success reads cacheRequest.provider.
             */
            constructor(cacheRequest: CacheRequest) : this(
                common = AdsCommonParams(
                    mediation = cacheRequest.mediation,
                    adType = cacheRequest.adType,
                    adUnitId = cacheRequest.adUnitId,
                    provider = "",
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                strategy = cacheRequest.strategy,
                perUnitParams = cacheRequest.perUnitAnalyticsParams()
            )

            /**
             * Per-unit params are merged last, so they can override the common keys and the
             * cache_* keys written before them.
             */
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("cache_strategy", strategy.toString())
                    putAll(perUnitParams)
                }
        }

        /**
         * The two durations differ when a request was restarted. firstStart is measured from the
         * original start and lastStart from the most recent one.
         */
        data class Success(
            val revenue: Double,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val strategy: CacheStrategy,
            val adNetwork: AdNetwork,
            val perUnitParams: Map<String, String> = emptyMap(),
            val waterfallParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            override val name: String = "ads:cache-success"

            /**
             * Both durations are taken at construction with two separate clock reads. For example,
             * with startTimestamp 1000, lastStartTimestamp 4000 and a current time of 5000, they
             * are 4000 and 1000. When the request has no ad info, the network falls back to
             * AdNetwork.UNKNOWN and the waterfall params are empty.
             */
            constructor(cacheRequest: CacheRequest, revenue: Double) : this(
                revenue = revenue,
                common = AdsCommonParams(
                    mediation = cacheRequest.mediation,
                    adType = cacheRequest.adType,
                    adUnitId = cacheRequest.adUnitId,
                    provider = cacheRequest.provider,
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                millisecondsSinceFirstStart = System.currentTimeMillis() - cacheRequest.startTimestamp,
                millisecondsSinceLastStart = System.currentTimeMillis() - cacheRequest.lastStartTimestamp,
                strategy = cacheRequest.strategy,
                adNetwork = cacheRequest.adInfo?.adNetwork ?: AdNetwork.UNKNOWN,
                perUnitParams = cacheRequest.perUnitAnalyticsParams(),
                waterfallParams = cacheRequest.adInfo?.waterfallParams ?: emptyMap()
            )

            /**
             * The revenue Double is written with toString, for example 0.25 gives "0.25".
             * Waterfall params are merged last and win over every earlier key.
             */
            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("revenue", revenue.toString())
                    put("ad_network", adNetwork.rawValue)
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", strategy.toString())
                    putAll(perUnitParams)
                    putAll(waterfallParams)
                }
        }

        data class Fail(
            val error: AdError,
            override val common: AdsCommonParams,
            val attemptId: String,
            val retryCount: Int,
            val millisecondsSinceFirstStart: Long,
            val millisecondsSinceLastStart: Long,
            val strategy: CacheStrategy,
            val perUnitParams: Map<String, String> = emptyMap(),
        ) : IAdsCacheEvent {
            override val name: String = "ads:cache-fail"

            /**
             * Mirrors the Success constructor, but sends an empty provider and takes no network or
             * waterfall data from the request. Waterfall data comes from the error instead.
             */
            constructor(cacheRequest: CacheRequest, error: AdError) : this(
                error = error,
                common = AdsCommonParams(
                    mediation = cacheRequest.mediation,
                    adType = cacheRequest.adType,
                    adUnitId = cacheRequest.adUnitId,
                    provider = "",
                    bidFloor = cacheRequest.bidFloor,
                    bidFloorParams = cacheRequest.bidFloorParams,
                ),
                attemptId = cacheRequest.attemptId.toString(),
                retryCount = cacheRequest.retryCount,
                millisecondsSinceFirstStart = System.currentTimeMillis() - cacheRequest.startTimestamp,
                millisecondsSinceLastStart = System.currentTimeMillis() - cacheRequest.lastStartTimestamp,
                strategy = cacheRequest.strategy,
                perUnitParams = cacheRequest.perUnitAnalyticsParams()
            )

            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_attempt_id", attemptId)
                    put("cache_retry_count", retryCount.toString())
                    put("milliseconds_since_cache_first_start", millisecondsSinceFirstStart.toString())
                    put("milliseconds_since_cache_last_start", millisecondsSinceLastStart.toString())
                    put("cache_strategy", strategy.toString())
                    putAll(perUnitParams)
                    // Because the error's waterfall params are merged last, they can override the
                    // error code or cache keys written above.
                    putAll(error.waterfallParams)
                }
        }

        /**
         * Unlike Start, Success and Fail, this event has no attempt id or timings. Only the common
         * params, the error and the retry count are sent.
         */
        data class Skip(
            override val common: AdsCommonParams,
            val error: AdError,
            val retryCount: Int,
        ) : IAdsCacheEvent {
            override val name: String = "ads:cache-skip"

            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                    put("error_code", error.errorCode())
                    put("error_description", error.message ?: "Unknown error")
                    put("cache_retry_count", retryCount.toString())
                }
        }

        data class Miss(
            override val common: AdsCommonParams,
        ) : IAdsCacheEvent {
            /**
             * Carries only the common params. Its parameters map is a copy of common.dictionary
             * under the cache-miss name.
             */
            override val name: String = "ads:cache-miss"

            override val parameters: Map<String, String>
                get() = buildMap {
                    putAll(common.dictionary)
                }
        }
    }

    // endregion

    // region Memory Management

    object MemoryManagement {
        /**
         * Summarises one low-memory cache clear. The three per-format flags are sent as "true" or
         * "false" next to the total count, which is passed in rather than derived from the flags.
         */
        data class CacheCleared(
            val freeMemoryMB: Long,
            val thresholdMB: Long,
            val interstitialCleared: Boolean,
            val rewardedCleared: Boolean,
            val bannerCleared: Boolean,
            val totalAdsCleared: Int,
        ) : IAnalyticsEvent {
            override val name: String = "ads:cache-cleared-low-memory"

            override val parameters: Map<String, String>
                get() = mapOf(
                    "free_memory_mb" to freeMemoryMB.toString(),
                    "memory_threshold_mb" to thresholdMB.toString(),
                    "ads_cleared_count" to totalAdsCleared.toString(),
                    "interstitial_cleared" to interstitialCleared.toString(),
                    "rewarded_cleared" to rewardedCleared.toString(),
                    "banner_cleared" to bannerCleared.toString(),
                    "timestamp" to System.currentTimeMillis().toString()
                )
        }
    }

    // endregion

    // region Revenue

    object Revenue {
        /**
         * Builds the revenue report from a single ad. The mediation id and revenue are converted
         * with toString, and internalParams is merged last, so it can override any of the six
         * fixed keys.
         */
        data class Paid(val adInfo: WildAdInfo) : IAnalyticsEvent {
            override val name: String = "ads:revenue"
            override val parameters: Map<String, String>
                get() = buildMap {
                    put("mediation", adInfo.mediationId.toString())
                    put("ad_network", adInfo.adNetwork.rawValue)
                    put("revenue", adInfo.revenue.toString())
                    put("placement_ad_type", adInfo.adType.stringValue)
                    put("creative_id", adInfo.creativeId)
                    put("provider_placement_id", adInfo.adUnitId)
                    putAll(adInfo.internalParams)
                }
        }
    }

    // endregion

    // region Internal

    object Internal {
        /**
         * A free-form error report. The source, code and description are sent exactly as given,
         * along with the time at which parameters is read.
         */
        data class Error(
            val source: String,
            val errorCode: String,
            val errorDescription: String,
        ) : IAnalyticsEvent {
            override val name: String = "ads:internal-error"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "error_source" to source,
                    "error_code" to errorCode,
                    "error_description" to errorDescription,
                    "timestamp" to System.currentTimeMillis().toString(),
                )
        }
    }

    // endregion

    // region Rewarded Button View Events

    object RewardedButtonView {
        /**
         * The opportunity id is a UUID, sent in its standard hyphenated string form, which ties
         * this event to the matching start and fail events.
         */
        data class Opportunity(val placement: String, val opportunityId: UUID) : IAnalyticsEvent {
            override val name: String = "ads:rewarded-button-view-opportunity"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                )
        }

        /**
         * Has the same two keys as Opportunity, so the three rewarded button events can be joined
         * on opportunity_id.
         */
        data class Start(val placement: String, val opportunityId: UUID) : IAnalyticsEvent {
            override val name: String = "ads:rewarded-button-view-start"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                )
        }

        /**
         * Adds the error code and description to the two shared keys. A null message is sent as
         * "Unknown error".
         */
        data class Fail(val placement: String, val opportunityId: UUID, val error: AdError) : IAnalyticsEvent {
            override val name: String = "ads:rewarded-button-view-fail"
            override val parameters: Map<String, String>
                get() = mapOf(
                    "placement" to placement,
                    "opportunity_id" to opportunityId.toString(),
                    "error_code" to error.errorCode(),
                    "error_description" to (error.message ?: "Unknown error"),
                )
        }
    }

    // endregion
}
