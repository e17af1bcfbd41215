package adsmanager.core.mediation

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.LoadTimelineRecorder

/**
 * The running mediation: its ad caches, strategies and banner. Every member is safe to call before
 * [initialize]; until then nothing is loaded, ready or shown.
 */
internal interface IMediationController {
    /** Throws [AdError.FailedToInitializeMediation] when the mediation does not start. */
    suspend fun initialize(adsConfig: WildAdsConfig, adsDelegate: IAdsDelegate?)

    fun onConsentChanged()
    fun destroyBanner()
    fun hideBanner()
    fun showBanner(position: BannerAutoPosition)
    fun getInterstitialAdUnitIds(): List<String>
    fun getRewardedAdUnitIds(): List<String>
    fun getLoadBehavior(): String
    fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot>
    fun getLoadTimeline(): List<LoadTimelineRecorder.Entry>
    fun getMediationId(): MediationId
    fun getPrioritizedInterstitialAds(): List<WildAdInfo>
    fun getPrioritizedRewardedAds(): List<WildAdInfo>
    fun getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo?
    fun isInterstitialAdReady(): Boolean
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean
    fun isRewardedAdCached(): Boolean
    fun isRewardedAdReady(placementId: String): Boolean
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean
    fun isShowingFullScreenAd(): Boolean

    /** Throws [AdError.MediationNotInitialized] before init and [AdError.IncompatibleConfig] for an unknown unit. */
    fun loadInterstitialAdUnit(adUnitId: String, force: Boolean = false)
    fun loadRewardedAdUnit(adUnitId: String, force: Boolean = false)
    fun onConfigurationChanged(newConfig: WildAdsConfig)
    fun setMetadata(metadata: IWildAdsMetadata)

    /**
     * Shows the best ready ad for the opportunity. A refusal (nothing ready, an ad already on
     * screen, the memory limit) comes through [onAdDisplayed] with its error, and nothing else is
     * called.
     */
    fun showFullScreenAd(
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit,
    )

    fun trackAppEvent(eventName: String, params: Map<String, String>)
}
