/*
 * Wraps another IMediationController and forwards each call to it with the same arguments and
 * result. The one added step is in initialize, which calls
 * SdkDebugHooks.maybeThrowForcedMediationError before delegating, so if that hook throws, the
 * wrapped controller is never initialized and the exception reaches the caller. The class keeps no
 * state of its own beyond the delegate, so every query reflects the wrapped controller directly.
 */
package adsmanager.core.debug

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
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.IMediationController
import adsmanager.core.mediation.WildAdInfo

/**
 * Thin delegating pass-through implementing [IMediationController], adding a
 * throw hook before [initialize].
 */
internal class DebugMediationController(
    private val delegate: IMediationController,
) : IMediationController {

    @Throws(AdError.FailedToInitializeMediation::class)
    override suspend fun initialize(adsConfig: WildAdsConfig, adsDelegate: IAdsDelegate?) {
        SdkDebugHooks.maybeThrowForcedMediationError()
        delegate.initialize(adsConfig, adsDelegate)
    }

    /**
     * From here on every member delegates unchanged, with no hook check, so load, show and query
     * calls behave the same whatever the debug flags hold.
     */
    override fun onConsentChanged() = delegate.onConsentChanged()

    override fun destroyBanner() = delegate.destroyBanner()

    override fun getInterstitialAdUnitIds(): List<String> = delegate.getInterstitialAdUnitIds()

    override fun getLoadBehavior(): String = delegate.getLoadBehavior()

    override fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> = delegate.getLoadStateSnapshots()

    override fun getLoadTimeline(): List<LoadTimelineRecorder.Entry> = delegate.getLoadTimeline()

    override fun getMediationId(): MediationId = delegate.getMediationId()

    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> = delegate.getPrioritizedInterstitialAds()

    override fun getPrioritizedRewardedAds(): List<WildAdInfo> = delegate.getPrioritizedRewardedAds()

    override fun getRewardedAdUnitIds(): List<String> = delegate.getRewardedAdUnitIds()

    override fun getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo? =
        delegate.getSpecificAdInfo(adUnitId, adType)

    override fun hideBanner() = delegate.hideBanner()

    override fun isInterstitialAdReady(): Boolean = delegate.isInterstitialAdReady()

    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean =
        delegate.isInterstitialAdUnitLoaded(adUnitId)

    override fun isRewardedAdCached(): Boolean = delegate.isRewardedAdCached()

    override fun isRewardedAdReady(placementId: String): Boolean =
        delegate.isRewardedAdReady(placementId)

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean =
        delegate.isRewardedAdUnitLoaded(adUnitId)

    override fun isShowingFullScreenAd(): Boolean = delegate.isShowingFullScreenAd()

    /**
     * Exceptions from the delegate's load calls propagate unchanged; the annotation only declares
     * them for Java callers.
     */
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadInterstitialAdUnit(adUnitId: String, force: Boolean) =
        delegate.loadInterstitialAdUnit(adUnitId, force)

    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadRewardedAdUnit(adUnitId: String, force: Boolean) =
        delegate.loadRewardedAdUnit(adUnitId, force)

    override fun onConfigurationChanged(newConfig: WildAdsConfig) =
        delegate.onConfigurationChanged(newConfig)

    override fun setMetadata(metadata: IWildAdsMetadata) = delegate.setMetadata(metadata)

    override fun showBanner(position: BannerAutoPosition) =
        delegate.showBanner(position)

    /**
     * The callbacks are handed over as the same references, so the delegate invokes the caller's
     * lambdas directly with no wrapping in between.
     */
    override fun showFullScreenAd(
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((opportunityData: AdOpportunityData) -> Unit)?,
        onAdClosed: ((opportunityData: AdOpportunityData) -> Unit)?,
        onAdDisplayed: (error: AdError?, opportunityParams: AdOpportunityParams) -> Unit,
    ) = delegate.showFullScreenAd(adOpportunity, onAdRewarded, onAdClosed, onAdDisplayed)

    override fun trackAppEvent(eventName: String, params: Map<String, String>) =
        delegate.trackAppEvent(eventName, params)
}
