/*
 * Picks the first cached full-screen ad for an opportunity's ad type and shows it, forwarding each
 * ad callback to analytics, the optional delegate and the caller's lambdas. evaluateStrategy must
 * run before show, since it sets the state, revenue and adToShow fields that show reads.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController

import android.app.Activity

internal class DefaultAdStrategy (
    @Volatile private var adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val adsDelegate: IAdsDelegate?
): IFullScreenAdStrategy {
    override val NAME = AdStrategy.DEFAULT

    override var revenue: Double = 0.0
        private set

    private var state: AdStrategyState? = null
    private var adToShow: IWildFullScreenAd? = null

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }

    /**
     * Only INTERSTITIAL and REWARDED have a cache. Any other type gets an empty list, so it ends
     * in PLACEMENT_AD_TYPE_NOT_READY with zero revenue.
     */
    private fun internalEvaluateStrategy(adOpportunity: AdOpportunityParams) {
        val orderedCandidatesAds = when (adOpportunity.placementAdType) {
            AdType.INTERSTITIAL -> {
                interstitialCacheController.orderedCandidatesAds
            }
            AdType.REWARDED -> {
                rewardedCacheController.orderedCandidatesAds
            }
            else -> emptyList()
        }

        if (orderedCandidatesAds.isEmpty()) {
            state = AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY
            revenue = 0.0
            return
        }

        // Only the first candidate in the controller's order is used, and its revenue becomes this
        // strategy's reported revenue.
        val ad = orderedCandidatesAds[0]
        revenue = ad.revenue
        adToShow = ad
        state = AdStrategyState.PLACEMENT_AD_USED
    }

    override fun evaluateStrategy(adOpportunity: AdOpportunityParams) {
        internalEvaluateStrategy(adOpportunity)
        // The opportunity records the state and revenue this evaluation produced.
        adOpportunity.insertPlacementStrategyInfo(state, revenue)
    }

    /**
     * Only PLACEMENT_AD_USED counts as success, so a null state before any evaluation gives false.
     */
    override fun isSuccessfulState(): Boolean {
        return state in listOf(AdStrategyState.PLACEMENT_AD_USED)
    }

    override fun show(
        determinePresentingActivity: () -> Activity,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit
    ) {
        // The attempt is reported before the ad is shown. adInfo is null when no ad has been
        // chosen.
        adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams(adToShow?.adInfo))
        // This strategy shows exactly one ad per opportunity.
        adOpportunity.totalAdsToBeShown = 1

        val listener = object: IWildFullScreenAdListener {
            override fun onAdLoaded(adInfo: WildAdInfo) {}

            override fun onAdDisplayed(adInfo: WildAdInfo) {
                adOpportunity.recordAdImpression(adInfo)
                adsAnalytics.viewStart(adOpportunity, adInfo)
                adsDelegate?.adDisplayed(adOpportunity.getAdOpportunityData())
                adsDelegate?.adImpression(adInfo, adOpportunity.placementId)
                // A null error tells the caller the display succeeded, while onAdDisplayFailed
                // passes the error through the same callback.
                onAdDisplayed(null, adOpportunity)
            }

            override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
                adsAnalytics.viewFail(error, adOpportunity, adInfo)
                onAdDisplayed(error, adOpportunity)
            }

            override fun onAdRewarded(adInfo: WildAdInfo) {
                adsAnalytics.viewReward(adOpportunity, adInfo)
                adsDelegate?.adRewarded(adOpportunity.getAdOpportunityData())
                onAdRewarded?.invoke(
                    adOpportunity.getAdOpportunityData(),
                )
            }

            override fun onAdClicked(adInfo: WildAdInfo) {
                adsAnalytics.viewClick(adOpportunity, adInfo)
                adsDelegate?.adClicked(adOpportunity.getAdOpportunityData())
            }

            override fun onAdClosed(adInfo: WildAdInfo) {
                // Marks the single ad as finished before the close and opportunity-success events
                // are reported.
                adOpportunity.currentAdPosition = 1
                adsAnalytics.viewClose(adOpportunity, adInfo)
                adsAnalytics.viewOpportunitySuccess(adOpportunity)
                adsDelegate?.adClosed(adOpportunity.getAdOpportunityData())
                onAdClosed?.invoke(adOpportunity.getAdOpportunityData())
            }
        }

        // Throws NullPointerException unless an earlier evaluation chose an ad. The activity
        // supplier is called only here, at show time.
        adToShow!!.show(listener, adOpportunity.placementId, determinePresentingActivity())
    }
}
