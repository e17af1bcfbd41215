/*
 * Turns each SDK delegate event into a call on the matching Unity callback. Enum-like values
 * become the bridge's integer codes, and ad-info lists and the strategy become the bridge's
 * strings. The four opportunity events (displayed, clicked, closed, rewarded) share one private
 * send, so they reach the host in a single field order. The single-ad events wrap their ad in a
 * one-element list so it is serialized like the list fields. The display-attempt check is the only
 * call that returns a value to the SDK.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.mediation.WildAdInfo
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge.mapAdErrorToCode
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge.mapAdTypeToInt
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge.mapMediationIdToInt
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge.serializeStrategy
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge.serializeWildAdInfoList

/**
 * Forwards the SDK's delegate events to the Unity host's callbacks, with the same fields and wire
 * codes the bridge uses. A missing callback drops its event; with no evaluate callback every
 * display is allowed.
 */
class UnityAdsDelegate(
    private val adCachedCallback: IAdsDelegateCallbacks.AdCachedCallback?,
    private val adClickedCallback: IAdsDelegateCallbacks.AdClickedCallback?,
    private val adClosedCallback: IAdsDelegateCallbacks.AdClosedCallback?,
    private val adDisplayedCallback: IAdsDelegateCallbacks.AdDisplayedCallback?,
    private val adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback?,
    private val adRewardedCallback: IAdsDelegateCallbacks.AdRewardedCallback?,
    private val adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
    private val bannerAdShownCallback: IAdsDelegateCallbacks.BannerAdShownCallback?,
    private val evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?
) : IAdsDelegate {

    /**
     * Wrapping the one cached ad in a list gives the host the same serialized format as the
     * opportunity's ad-info fields.
     */
    override fun adCached(adInfo: WildAdInfo) {
        adCachedCallback?.onAdCached(serializeWildAdInfoList(listOf(adInfo)))
    }

    /**
     * Displayed, clicked, closed and rewarded all go through send, so a field change there reaches
     * all four at once.
     */
    override fun adDisplayed(data: AdOpportunityData) = send(adDisplayedCallback, data)

    override fun adClicked(data: AdOpportunityData) = send(adClickedCallback, data)

    override fun adClosed(data: AdOpportunityData) = send(adClosedCallback, data)

    override fun adRewarded(data: AdOpportunityData) = send(adRewardedCallback, data)

    override fun adDisplayFailed(error: AdError, data: AdOpportunityData) {
        // The argument order differs from send: the error fields first, then mediation id and
        // revenue before the placement id. A null error message becomes "Unknown error" so the
        // host always receives a string.
        adDisplayFailedCallback?.onAdDisplayFailed(
            mapAdErrorToCode(error),
            error.message ?: "Unknown error",
            mapMediationIdToInt(data.mediationId),
            data.revenue,
            data.placementId,
            mapAdTypeToInt(data.placementAdType),
            data.opportunityId,
            serializeStrategy(data),
            serializeWildAdInfoList(data.cachedInterstitialAdInfos),
            serializeWildAdInfoList(data.cachedRewardedAdInfos),
            serializeWildAdInfoList(data.displayedAdInfos)
        )
    }

    override fun adImpression(adInfo: WildAdInfo, placementId: String) {
        adImpressionCallback?.onAdImpression(placementId, serializeWildAdInfoList(listOf(adInfo)))
    }

    override fun bannerAdShown(adInfo: WildAdInfo, placementName: String) {
        bannerAdShownCallback?.onBannerAdShown(placementName, serializeWildAdInfoList(listOf(adInfo)))
    }

    override fun evaluateDisplayAttempt(adType: AdType, placementId: String): AdError? {
        // The elvis returns null both when no callback is set and when the callback answers null,
        // so either case allows the display. A non-null reason is wrapped in AdPresentationFailed
        // and given back to the SDK.
        val reason = evaluateDisplayAttemptCallback?.evaluateDisplayAttempt(mapAdTypeToInt(adType), placementId)
            ?: return null
        return AdError.AdPresentationFailed(reason)
    }

    /**
     * The order matches AdInfoCallback.onCallback exactly. The strategy is serialized from the
     * whole opportunity, and each of the three ad-info lists is serialized separately.
     */
    private fun send(callback: IAdCallbacks.AdInfoCallback?, data: AdOpportunityData) {
        callback?.onCallback(
            data.placementId,
            mapMediationIdToInt(data.mediationId),
            data.revenue,
            mapAdTypeToInt(data.placementAdType),
            data.opportunityId,
            serializeStrategy(data),
            serializeWildAdInfoList(data.cachedInterstitialAdInfos),
            serializeWildAdInfoList(data.cachedRewardedAdInfos),
            serializeWildAdInfoList(data.displayedAdInfos)
        )
    }
}
