package adsmanager.core.api

import adsmanager.core.mediation.WildAdInfo

/** The game's listener for ad events. */
interface IAdsDelegate {
    fun adCached(adInfo: WildAdInfo)
    fun adDisplayed(data: AdOpportunityData)
    fun adDisplayFailed(error: AdError, data: AdOpportunityData)
    fun adImpression(adInfo: WildAdInfo, placementId: String)
    fun adRewarded(data: AdOpportunityData)
    fun adClicked(data: AdOpportunityData)
    fun adClosed(data: AdOpportunityData)
    fun bannerAdShown(adInfo: WildAdInfo, placementName: String)

    /**
     * Called on the main thread before a full-screen ad is presented. A non-null error blocks
     * the display.
     */
    fun evaluateDisplayAttempt(adType: AdType, placementId: String): AdError?
}
