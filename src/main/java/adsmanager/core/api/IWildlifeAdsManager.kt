/*
 * Declares the game-facing entry points: initialize with a project, environment, player and
 * activity; then the player id, config params, consent and event-param settings; readiness checks
 * and loads by ad unit; rewarded and interstitial shows with callbacks; banners; daily impression
 * limits; a debug view; and listings of cached ads and unit ids.
 */
package adsmanager.core.api

import adsmanager.core.mediation.WildAdInfo
import android.app.Activity
import java.util.UUID

/** The SDK's public API. */
interface IWildlifeAdsManager {
    var metadata: IWildAdsMetadata

    /**
     * completion receives no arguments, so no result or error passes through it.
     */
    fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        activity: Activity,
        delegate: IAdsDelegate?,
        completion: () -> Unit
    )

    fun updatePlayerId(playerUserId: String)
    /**
     * AdsConfigController's methods of these names merge new values over old ones and return
     * whether anything changed; here both return nothing.
     */
    fun setConfigParams(params: Map<String, String>)
    fun removeConfigParams(keys: Set<String>)
    fun setUserConsent(hasConsent: Boolean)

    fun setCustomEventParams(params: Map<String, String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()
    fun setExcludedEventParams(keys: Set<String>)
    fun clearExcludedEventParams()

    fun evaluateShowRewardedButtonOpportunity(placementId: String): Boolean
    fun reportRewardedButtonAnalytics(placementId: String)
    fun isRewardedAdReady(placementId: String): Boolean
    fun isInterstitialAdReady(): Boolean
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean
    fun loadRewardedAd(adUnitId: String)
    fun loadInterstitialAd(adUnitId: String)
    fun trackAppEvent(eventName: String, params: Map<String, String>)

    /**
     * opportunityId is nullable and customParams defaults to empty; onAdDisplayed and
     * onAdCompleted receive an AdError? with the data, while onAdRewarded and onAdClosed get only
     * the data.
     */
    fun showRewardedAd(
        placementId: String,
        opportunityId: UUID?,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        onAdCompleted: ((AdOpportunityData, AdError?) -> Unit)? = null
    )

    fun showInterstitialAd(
        placementId: String,
        opportunityId: UUID?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        onAdCompleted: ((AdOpportunityData, AdError?) -> Unit)? = null
    )

    fun showBanner(position: BannerAutoPosition)
    fun hideBanner()
    fun destroyBanner()

    fun isMaxImpressionsPerDayEnabled(placementId: String, adType: AdType): Boolean
    fun getMaxViews(placementId: String, adType: AdType): Int
    fun getRemainingViews(placementId: String, adType: AdType): Int
    /**
     * Unlike the three methods above, this takes only the placement, not an AdType.
     */
    fun getSecondsToResetImpressionCount(placementId: String): Int

    fun showDebugView()

    fun getPrioritizedRewardedAds(): List<WildAdInfo>
    fun getPrioritizedInterstitialAds(): List<WildAdInfo>
    fun getInterstitialAdUnitIds(): List<String>
    fun getRewardedAdUnitIds(): List<String>
}
