/*
 * Decides, for one fullscreen ad opportunity, whether to show the cached ad of the other
 * fullscreen type (interstitial versus rewarded) in place of the placement's own type, and then
 * shows the chosen ad. evaluateStrategy has to run before show. It reads the first candidate from
 * each cache controller, drops alternate candidates from blocked networks and compares revenues
 * against the placement's swap threshold. It leaves the outcome in the state, revenue and adToShow
 * fields, which show and isSuccessfulState read later. show wires the ad's display, click, reward
 * and close events to analytics, the optional delegate and the caller's callbacks.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.SwapThresholdType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController

import android.app.Activity

internal class SwapAdStrategy(
    @Volatile private var adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val interstitialCacheController: WildFullScreenAdCacheController,
    private val rewardedCacheController: WildFullScreenAdCacheController,
    private val adsDelegate: IAdsDelegate? = null
) : IFullScreenAdStrategy {

    /**
     * Stays null until the first evaluation, so isSuccessfulState returns false before any
     * evaluation.
     */
    private var state: AdStrategyState? = null
    
    /**
     * In most outcomes this holds the alternate candidate's revenue, not the placement's. It is
     * reset to 0.0 only when the alternate cache is empty.
     */
    override var revenue: Double = 0.0
        private set
    
    private var adSwapConfig: AdSwapConfig? = null
    /**
     * Assigned only in the three successful states. Every other outcome leaves whatever value an
     * earlier evaluation stored.
     */
    private var adToShow: IWildFullScreenAd? = null
    
    override val NAME: AdStrategy = AdStrategy.SWAP_AD

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
    }

    /**
     * Keeps the candidates in their given order, each with non-null adInfo whose network is not in
     * the blocked set. If every candidate is blocked, the result is empty.
     */
    internal fun getEligibleAdUnitsForSwap(swapConfig: AdSwapConfig, adUnits: List<IWildFullScreenAd>): List<IWildFullScreenAd> {
        return swapConfig.blockedAdNetworks().let { blockedNets ->
            return adUnits.filter { ad ->
                // Ads without info are never eligible
                val adInfo = ad.adInfo
                adInfo != null && adInfo.adNetwork !in blockedNets
            }
        }
    }

    /**
     * Comparisons are strict, so equal revenue never swaps. Example: placement 1.0, fixed 0.5 and
     * percentage 0.2 give thresholds 1.5 and 1.2. An alternative at 1.4 then passes PERCENTAGE but
     * fails FIXED and PERCENTAGE_AND_FIXED.
     */
    internal fun shouldSwapAd(adSwapConfig: AdSwapConfig, placementAdRevenue: Double, alternativeAdRevenue: Double): Boolean {
        val fixedAdTypeSwapThreshold = placementAdRevenue + adSwapConfig.fixedThresholdValue
        val percentAdTypeSwapThreshold = placementAdRevenue * (1.0 + adSwapConfig.percentageThresholdValue)

        return when (adSwapConfig.thresholdType) {
            SwapThresholdType.PERCENTAGE -> alternativeAdRevenue > percentAdTypeSwapThreshold
            SwapThresholdType.FIXED -> alternativeAdRevenue > fixedAdTypeSwapThreshold
            SwapThresholdType.PERCENTAGE_AND_FIXED -> 
                alternativeAdRevenue > percentAdTypeSwapThreshold && 
                alternativeAdRevenue > fixedAdTypeSwapThreshold
        }
    }

    private fun internalEvaluateStrategy(adOpportunity: AdOpportunityParams) {
        val placementConfig = adsConfig.getFullscreenSpecificConfig(adOpportunity.placementId, adOpportunity.placementAdType)

        val adTypeSwapConfig = placementConfig.adTypeSwapConfig
        // Stored before the ad-type check, so it reaches insertSwapInfo even when an unsupported
        // type returns early with the previous state.
        adSwapConfig = adTypeSwapConfig

        // The casts assume the placement config class matches the ad type. The third value is
        // whether fallback to the other type is allowed.
        val (placementCandidates, alternateCandidates, placementFallbackAllowed) =
            when (adOpportunity.placementAdType) {

                AdType.INTERSTITIAL -> Triple(
                    interstitialCacheController.orderedCandidatesAds,
                    rewardedCacheController.orderedCandidatesAds,
                    (placementConfig  as InterstitialPlacementConfig).enableFallbackToRewarded
                )

                AdType.REWARDED -> Triple(
                    rewardedCacheController.orderedCandidatesAds,
                    interstitialCacheController.orderedCandidatesAds,
                    (placementConfig as RewardedPlacementConfig).enableFallbackToInterstitial
                )

                else -> {
                    // Other ad types are not swapped
                    return
                }
            }

        // Check if there is an ad inside placement cache
        val placementAvailableAd: IWildFullScreenAd? = if (placementCandidates.isEmpty()) null else placementCandidates.first()

        // Check if there is an ad inside alternate cache
        if (alternateCandidates.isEmpty()) {
            // Returns here even if a placement ad is cached, because there is nothing to compare
            // it against.
            state = AdStrategyState.ALTERNATIVE_AD_TYPE_NOT_READY
            revenue = 0.0
            return
        }

        val alternateEligibleForSwapNow: List<IWildFullScreenAd> = getEligibleAdUnitsForSwap(adTypeSwapConfig, alternateCandidates)
        if (alternateEligibleForSwapNow.isEmpty()) {
            // Every alternate candidate is from a blocked network. The reported revenue still
            // comes from the first unfiltered candidate.
            state = AdStrategyState.AD_NET_BLACKLISTED
            revenue = alternateCandidates.first().revenue
            return
        }

        val alternateAvailableAd: IWildFullScreenAd = alternateEligibleForSwapNow.first()

        // With no placement ad, an enabled swap config takes precedence over the fallback flag,
        // and both pick the same alternate ad.
        if (placementAvailableAd == null) {
            revenue = alternateAvailableAd.revenue

            if (adTypeSwapConfig.enabled) {
                // -> Placement ad is not ready, we use a swap ad.
                state = AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY
                adToShow = alternateAvailableAd
                return
            } else if (placementFallbackAllowed) {
                // -> Placement ad is not ready, swap ad disabled for placement but fallback enabled
                state = AdStrategyState.FALLBACK_TO_ALTERNATIVE
                adToShow = alternateAvailableAd
                return
            } else {
                // revenue keeps the alternate value set above, and adToShow is not touched.
                state = AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT
                return
            }
        }

        // We got both placement and alternate ads
        if (!adTypeSwapConfig.enabled) {
            // Swapping disabled for this placement
            state = AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT
            // The alternate's revenue is still reported so analytics can see what a swap would
            // have earned.
            revenue = alternateAvailableAd.revenue
            return
        }

        // Compares only the first placement candidate with the first eligible alternate candidate.
        if (shouldSwapAd(adTypeSwapConfig, placementAvailableAd.revenue, alternateAvailableAd.revenue)) {
            // -> Swap threshold is met, show alternate ad
            state = AdStrategyState.SWAP_THRESHOLD_MET
            revenue = alternateAvailableAd.revenue
            adToShow = alternateAvailableAd
        } else {
            // -> Swap threshold is not met, keep on with placement ad
            state = AdStrategyState.SWAP_THRESHOLD_NOT_MET
            revenue = alternateAvailableAd.revenue
            return
        }
    }

    /**
     * The opportunity receives the state, revenue and swap config left by the evaluation,
     * including any values kept from an earlier call when it returned early.
     */
    override fun evaluateStrategy(adOpportunity: AdOpportunityParams) {
        internalEvaluateStrategy(adOpportunity)
        
        adOpportunity.insertSwapInfo(state, revenue, adSwapConfig)
    }

    /**
     * These are exactly the states in which internalEvaluateStrategy assigned adToShow.
     */
    override fun isSuccessfulState(): Boolean =
        state in listOf(
            AdStrategyState.SWAP_THRESHOLD_MET,
            AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY,
            AdStrategyState.FALLBACK_TO_ALTERNATIVE
        )

    /**
     * Expects a successful evaluation first, because adToShow is dereferenced with !! below and
     * throws if it was never set.
     */
    override fun show(
        determinePresentingActivity: () -> Activity,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?, 
        onAdClosed: ((AdOpportunityData) -> Unit)?, 
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit
    ) {
        // Logged before display. adInfo can be null here, since it comes through a safe call.
        adsAnalytics.viewAttempt(adOpportunity.getAdsViewParams(adToShow?.adInfo))

        // This strategy always shows exactly one ad per opportunity, and onAdClosed marks position
        // 1.
        adOpportunity.totalAdsToBeShown = 1
        val listener = object : IWildFullScreenAdListener {
            override fun onAdDisplayed(adInfo: WildAdInfo) {
                adOpportunity.recordAdImpression(adInfo)

                adsAnalytics.viewStart(adOpportunity, adInfo)

                adsDelegate?.adDisplayed(adOpportunity.getAdOpportunityData())
                adsDelegate?.adImpression(adInfo, adOpportunity.placementId)

                onAdDisplayed.invoke(null, adOpportunity)
            }

            override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
                adsAnalytics.viewFail(error, adOpportunity, adInfo)
                onAdDisplayed.invoke(error, adOpportunity)
            }

            override fun onAdClicked(adInfo: WildAdInfo) {
                adsAnalytics.viewClick(adOpportunity, adInfo)
                adsDelegate?.adClicked(adOpportunity.getAdOpportunityData())
            }

            override fun onAdRewarded(adInfo: WildAdInfo) {
                // Reward events are ignored on non-rewarded placements, so a rewarded ad swapped
                // into an interstitial placement grants nothing.
                if (adOpportunity.placementAdType != AdType.REWARDED) {
                    return
                }

                adsAnalytics.viewReward(adOpportunity, adInfo)
                adsDelegate?.adRewarded(adOpportunity.getAdOpportunityData())
                onAdRewarded?.invoke(adOpportunity.getAdOpportunityData())
            }

            override fun onAdClosed(adInfo: WildAdInfo) {
                adOpportunity.currentAdPosition = 1
                adsAnalytics.viewClose(adOpportunity, adInfo)
                // Success is reported on close, not on display, so a displayed ad counts as a
                // completed opportunity only once it closes.
                adsAnalytics.viewOpportunitySuccess(adOpportunity)

                // An interstitial shown for a rewarded placement grants the reward on close
                if (adOpportunity.placementAdType == AdType.REWARDED && 
                    adInfo.adType == AdType.INTERSTITIAL) {

                    adsAnalytics.viewReward(adOpportunity, adInfo)
                    adsDelegate?.adRewarded(adOpportunity.getAdOpportunityData())
                    onAdRewarded?.invoke(adOpportunity.getAdOpportunityData())
                }

                // Fires after any reward handling, so listeners receive the reward before the
                // close.
                adsDelegate?.adClosed(adOpportunity.getAdOpportunityData())
                onAdClosed?.invoke(adOpportunity.getAdOpportunityData())
            }

            override fun onAdLoaded(adInfo: WildAdInfo) {
            }
        }
        // The presenting activity is resolved only at this point, just before the show call, not
        // when the listener is created.
        adToShow!!.show(
            listener,
            adOpportunity.placementId,
            determinePresentingActivity.invoke()
        )
    }
}
