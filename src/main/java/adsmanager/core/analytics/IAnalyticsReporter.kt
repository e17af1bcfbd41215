/*
 * Declares every analytics call the SDK makes, grouped by lifecycle: session setup and event-param
 * filters, banner and full-screen cache and view events, show opportunities, rewarded buttons,
 * consent, SDK and mediation initialization, and config fetches. All methods return Unit, so a
 * caller gets nothing back from reporting. Banner calls share a BannerViewOpportunity, full-screen
 * view calls share an AdOpportunityParams, and AdsConfigController reports each network or cache
 * fetch through configFetch.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.WildAdInfo
import java.util.UUID

/**
 * Sends the SDK's analytics events. Each method builds one event; the implementation enriches it
 * and hands it to the platform.
 */
interface IAnalyticsReporter {
    fun setMediationAdapter(adapter: IWildMediationAdapter)
    fun setMetadata(metadata: IWildAdsMetadata)
    /**
     * Same signatures as the IWildlifeAdsManager methods of these names.
     */
    fun setCustomEventParams(params: Map<String, String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()
    fun setExcludedEventParams(keys: Set<String>)
    fun clearExcludedEventParams()
    fun onConfigurationChanged(newConfig: WildAdsConfig)

    /**
     * A BannerViewOpportunity carries the placement, a random UUID and its construction time, so
     * millisecondsSinceStart measures from when the opportunity was built.
     */
    fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerCacheFail(opportunity: BannerViewOpportunity, error: AdError)
    fun bannerCacheSuccess(opportunity: BannerViewOpportunity, adInfo: WildAdInfo)

    fun cacheStart(request: CacheRequest)
    fun cacheSuccess(request: CacheRequest, adInfo: WildAdInfo)
    fun cacheFail(request: CacheRequest, error: AdError)
    fun cacheSkip(mediation: MediationId, adType: AdType, error: AdError, retryCount: Int)
    fun cacheMiss(mediation: MediationId, adType: AdType)

    fun viewAttempt(params: AdsViewParams)
    fun viewStart(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun bannerViewStart(
        opportunity: BannerViewOpportunity,
        adInfo: WildAdInfo,
        millisecondsSinceSessionLastImpression: Long?,
    )
    /**
     * adInfo is nullable here, unlike in viewClick, viewClose and bannerViewFail.
     */
    fun viewFail(error: AdError, params: AdOpportunityParams, adInfo: WildAdInfo?)
    fun bannerViewFail(opportunity: BannerViewOpportunity, error: AdError, adInfo: WildAdInfo)
    fun viewClick(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun bannerViewClick(opportunity: BannerViewOpportunity, adInfo: WildAdInfo)
    fun viewClose(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun viewReward(adOpportunityParams: AdOpportunityParams, adInfo: WildAdInfo)
    fun adRevenuePaid(adInfo: WildAdInfo)

    fun viewOpportunity(opportunityParams: AdOpportunityParams)
    fun viewOpportunityFail(error: AdError, opportunityParams: AdOpportunityParams)
    fun viewOpportunitySuccess(opportunityParams: AdOpportunityParams)

    fun rewardedButtonViewOpportunity(placement: String, opportunityId: UUID)
    fun rewardedButtonViewStart(placement: String, opportunityId: UUID)
    fun rewardedButtonViewFail(placement: String, opportunityId: UUID, error: AdError)

    fun userConsentUpdate(hasConsent: Boolean, changed: Boolean)

    fun initializationStart()
    fun initializationSuccess(initializationStartTimestamp: Long)
    /**
     * failureReason defaults to null, so callers with no SdkInitFailureReason can leave it out.
     */
    fun initializationFail(
        initializationStartTimestamp: Long,
        retryCount: Int,
        error: AdError,
        failureReason: SdkInitFailureReason? = null,
    )

    /**
     * AdsConfigController.reportFetch fills this with playerId or an empty string, a ConfigSource
     * value, a trigger such as "recovery", the milliseconds since the fetch began, success as the
     * absence of an error, and the exception's simple class name and its message (or toString) as
     * the error fields, both null on success.
     */
    fun configFetch(
        mediation: String,
        playerId: String,
        configSource: String,
        trigger: String,
        fetchDuration: Long,
        success: Boolean,
        errorCode: String?,
        errorDescription: String?,
    )
    fun configInvalid(mediation: String, field: String, value: String, reason: String)

    fun internalError(source: String, errorCode: String, errorDescription: String)

    /**
     * The start method takes no timestamp; success and fail take the start time the caller
     * recorded.
     */
    fun mediationInitializationStart(mediationId: String, sdkVersion: String)
    fun mediationInitializationSuccess(mediationId: String, sdkVersion: String, initializationStartTimestamp: Long)
    fun mediationInitializationFail(
        mediationId: String,
        sdkVersion: String,
        initializationStartTimestamp: Long,
        error: AdError,
    )

    fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity)
    fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity)
    fun adUnderlaySkipped(opportunityParams: AdOpportunityParams)
}
