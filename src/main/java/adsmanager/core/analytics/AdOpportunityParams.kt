/*
 * Gathers everything known about one ad opportunity for a placement, from strategy choice and
 * cache snapshots through each ad shown, and turns it into analytics output. Callers fill it
 * through the insert methods and recordAdImpression. recordAdImpression reads the shared
 * ImpressionSessionTracker and then updates it, so the previous impression's data is kept before
 * this one replaces it. analyticsParams flattens the nullable strategy, swap and back-to-back
 * fields into a string map. getAdsViewParams and getAdOpportunityData build the per-view and
 * whole-opportunity records. Every elapsed-time value is measured against System.currentTimeMillis
 * at the moment it is asked for.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.AdStrategyState
import java.util.UUID

/**
 * As a data class, equals, hashCode, copy and toString use only these four constructor values, so
 * two instances with different recorded impressions or strategies still compare equal.
 */
data class AdOpportunityParams(
    val placementId: String,
    val placementAdType: AdType,
    val opportunityId: UUID,
    val mediationId: MediationId,
) {

    /**
     * Set when the instance is created; millisecondsSinceOpportunityStart measures from this
     * value.
     */
    var opportunityStartTimestamp: Long = System.currentTimeMillis()

    /**
     * Starts as the placement's type but is replaced by each recorded ad's type, so after a swap
     * it can differ from placementAdType.
     */
    var adType: AdType = placementAdType
    var adViewTimestamp: Long = System.currentTimeMillis()
    var selectedStrategy: AdStrategy = AdStrategy.DEFAULT
    var revenue: Double = 0.0

    /**
     * Neither position counter is changed here; both are reported as-is by analyticsParams and
     * stay 0 unless a caller assigns them.
     */
    var currentAdPosition: Int = 0
    var totalAdsToBeShown: Int = 0
    /**
     * Stays null until the first recordAdImpression, and millisecondsSinceViewStart returns 0
     * while it is null.
     */
    var viewStartTimestamp: Long? = null
    /**
     * Holds the tracker's timestamp from before this opportunity's latest impression, not the time
     * of that impression itself.
     */
    var lastImpressionTimestamp: Long? = null
    var inAppMillisecondsSinceLastImpression: Long? = null

    var lastImpressionAdType: AdType? = null
    var lastImpressionSelectedStrategy: AdStrategy? = null

    var placementStrategyState: AdStrategyState? = null
    var placementStrategyRevenue: Double? = null

    var swapState: AdStrategyState? = null
    var swapRevenue: Double? = null
    var adSwapConfig: AdSwapConfig? = null

    var backToBackState: AdStrategyState? = null
    var backToBackRevenue: Double? = null
    var backToBackConfig: BackToBackConfig? = null

    /**
     * Mutable because recordAdImpression appends one entry per shown ad. getAdOpportunityData
     * passes this list as displayedAdInfos.
     */
    var displayedAdInfos = mutableListOf<WildAdInfo>()
    /**
     * These snapshots are replaced wholesale on each insertReadyAdsInfo call, so they reflect only
     * the most recent one.
     */
    var readyInterstitialAdInfos = listOf<WildAdInfo>()
    var interstitialAds = listOf<AnalyticsSummedAd>()
    var readyRewardedAdInfos = listOf<WildAdInfo>()
    var rewardedAds = listOf<AnalyticsSummedAd>()
    var customParams = mapOf<String, String>()

    /**
     * Null gives 0, so 0 can mean either no earlier impression or one that just happened; an
     * impression 1500 ms ago gives 1500.
     */
    fun millisecondsSinceLastImpression(): Long =
        lastImpressionTimestamp?.let { System.currentTimeMillis() - it } ?: 0

    fun millisecondsSinceViewStart(): Long =
        viewStartTimestamp?.let { System.currentTimeMillis() - it } ?: 0

    fun millisecondsSinceOpportunityStart(): Long =
        System.currentTimeMillis() - this.opportunityStartTimestamp

    /**
     * The tracker's previous values must be copied before recordImpression runs below; in the
     * other order the last-impression fields would describe this same ad.
     */
    fun recordAdImpression(adInfo: WildAdInfo) {
        this.lastImpressionTimestamp = ImpressionSessionTracker.lastImpressionTimestamp
        this.lastImpressionAdType = ImpressionSessionTracker.lastImpressionAdType
        this.lastImpressionSelectedStrategy = ImpressionSessionTracker.lastImpressionStrategy
        this.inAppMillisecondsSinceLastImpression =
            ImpressionSessionTracker.inAppMillisecondsSinceLastImpression()

        val now = System.currentTimeMillis()
        this.viewStartTimestamp = now
        this.displayedAdInfos.add(adInfo)
        this.adType = adInfo.adType

        // Reports the strategy selected at call time, so insertSelectedStrategyInfo must run first
        // or DEFAULT is recorded.
        ImpressionSessionTracker.recordImpression(
            timestamp = now,
            adType = this.adType,
            strategy = this.selectedStrategy
        )
    }

    fun getAdsViewParams(adInfo: WildAdInfo? = null): AdsViewParams {
        val adInfoValue = adInfo ?: WildAdInfo(
            mediationId = mediationId,
            adType = placementAdType,
        )

        return AdsViewParams(
            placement = this.placementId,
            placementAdType = placementAdType,
            adNetworkName = adInfoValue.adNetworkName,
            adUnitId = adInfoValue.adUnitId,
            revenue = adInfoValue.revenue,
            mediation = this.mediationId.toString(),
            opportunityId = this.opportunityId.toString(),
            adType = adInfoValue.adType,
            creativeId = adInfoValue.creativeId,
            ecpmBase = adInfoValue.ecpmBase?.toString(),
            bidFloor = adInfoValue.bidFloor?.toString(),
            bidFloorHistory = adInfoValue.bidFloorHistory,
            customParams = this.customParams,
        )
    }

    /**
     * Candidates without adInfo become a default WildAdInfo rather than being dropped, so each
     * ready list keeps the length and order of orderedCandidatesAds.
     */
    fun insertReadyAdsInfo(
        interstitialAdController: WildFullScreenAdCacheController,
        rewardedAdController: WildFullScreenAdCacheController,
    ) {
        readyInterstitialAdInfos =
            interstitialAdController.orderedCandidatesAds.map { it.adInfo ?: WildAdInfo() }
        readyRewardedAdInfos =
            rewardedAdController.orderedCandidatesAds.map { it.adInfo ?: WildAdInfo() }

        this.interstitialAds = interstitialAdController.ads.map { AnalyticsSummedAd(it) }
        this.rewardedAds = rewardedAdController.ads.map { AnalyticsSummedAd(it) }
    }

    fun insertSelectedStrategyInfo(bestStrategy: AdStrategy, revenue: Double) {
        selectedStrategy = bestStrategy
        this.revenue = revenue
    }

    fun insertPlacementStrategyInfo(state: AdStrategyState?, revenue: Double?) {
        this.placementStrategyState = state
        this.placementStrategyRevenue = revenue
    }

    fun insertSwapInfo(
        state: AdStrategyState?,
        revenue: Double?,
        config: AdSwapConfig?
    ) {
        this.swapState = state
        this.swapRevenue = revenue
        this.adSwapConfig = config
    }


    fun insertBackToBackInfo(
        state: AdStrategyState?,
        revenue: Double?,
        config: BackToBackConfig?
    ) {
        this.backToBackState = state
        this.backToBackRevenue = revenue
        this.backToBackConfig = config
    }

    /**
     * Nullable fields add their keys only when set, while the six keys at the end are always
     * present. swap_config_mode also needs a non-null thresholdType, but both threshold values are
     * written whenever a config exists.
     */
    fun analyticsParams(): Map<String, String> {
        val params = mutableMapOf<String, String>()

        this.placementStrategyState?.let { params["placement_strategy_state"] = it.toString() }
        this.placementStrategyRevenue?.let { params["placement_strategy_revenue"] = it.toString() }

        this.swapState?.let { params["swap_state"] = it.toString() }
        this.swapRevenue?.let { params["swap_revenue"] = it.toString() }

        this.adSwapConfig?.thresholdType?.let { params["swap_config_mode"] = it.toString() }
        this.adSwapConfig?.let { params["swap_config_fixed_threshold"] = it.fixedThresholdValue.toString() }
        this.adSwapConfig?.let { params["swap_config_percentage_threshold"] = it.percentageThresholdValue.toString() }

        this.backToBackState?.let { params["back_to_back_state"] = it.toString() }
        this.backToBackRevenue?.let { params["back_to_back_revenue"] = it.toString() }

        this.backToBackConfig?.thresholdType?.let { params["back_to_back_config_mode"] = it.toString() }
        this.backToBackConfig?.let {
            params["back_to_back_config_fixed_threshold"] = it.fixedThresholdValue.toString()
        }
        this.backToBackConfig?.let {
            params["back_to_back_config_percentage_threshold"] = it.percentageThresholdValue.toString()
        }

        this.inAppMillisecondsSinceLastImpression?.let {
            params["milliseconds_since_last_impression_in_app"] = it.toString()
        }

        this.lastImpressionAdType?.let {
            params["last_impression_ad_type"] = it.toString()
        }

        this.lastImpressionSelectedStrategy?.let {
            params["last_impression_selected_strategy"] = it.toString()
        }

        putAdUnitParams(params, "interstitial", interstitialAds)
        putAdUnitParams(params, "rewarded", rewardedAds)

        params["selected_strategy"] = selectedStrategy.toString()
        params["revenue"] = revenue.toString()
        params["milliseconds_since_opportunity_start"] = millisecondsSinceOpportunityStart().toString()
        // Measured from the timestamp copied in recordAdImpression up to now, whereas the in_app
        // figure above is the tracker's own value taken at that copy.
        params["milliseconds_since_last_impression_concurrent"] = millisecondsSinceLastImpression().toString()
        params["total_ad_impression_count"] = totalAdsToBeShown.toString()
        params["last_ad_impression_count"] = currentAdPosition.toString()

        return params
    }

    /**
     * Writes four keys per ad, numbered from 1 in list order; for example the second interstitial
     * gives interstitial_2_revenue, interstitial_2_ad_network, interstitial_2_is_cached and
     * interstitial_2_ad_unit_id.
     */
    private fun putAdUnitParams(
        params: MutableMap<String, String>,
        adType: String,
        analyticsSummedAds: List<AnalyticsSummedAd>
    ) {
        analyticsSummedAds.forEachIndexed { index, analyticsSummedAd ->
            params[mountAdUnitAnalyticsKey(adType, index, "revenue")] = analyticsSummedAd.revenue
            params[mountAdUnitAnalyticsKey(adType, index, "ad_network")] =
                analyticsSummedAd.adNetworkName
            params[mountAdUnitAnalyticsKey(adType, index, "is_cached")] =
                analyticsSummedAd.isReady
            params[mountAdUnitAnalyticsKey(adType, index, "ad_unit_id")] =
                analyticsSummedAd.adUnitId
        }
    }

    /**
     * Converts the zero-based index to one-based, for example ("rewarded", 0, "ad_unit_id") gives
     * rewarded_1_ad_unit_id.
     */
    fun mountAdUnitAnalyticsKey(adType: String, index: Int, value: String) =
        "${adType}_${index + 1}_$value"


    /**
     * The selected strategy is reported as impressionStrategy and the cache snapshots come from
     * the last insertReadyAdsInfo call, so they are empty lists if it was never called.
     */
    fun getAdOpportunityData(): AdOpportunityData {
        return AdOpportunityData(
            mediationId = mediationId,
            revenue = revenue,
            placementId = placementId,
            placementAdType = placementAdType,
            opportunityId = opportunityId.toString(),
            impressionStrategy = selectedStrategy,
            cachedInterstitialAdInfos = readyInterstitialAdInfos,
            cachedRewardedAdInfos = readyRewardedAdInfos,
            displayedAdInfos = displayedAdInfos
        )
    }
}
