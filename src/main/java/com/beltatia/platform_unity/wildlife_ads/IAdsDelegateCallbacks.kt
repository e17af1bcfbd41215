package com.beltatia.platform_unity.wildlife_ads

/**
 * Global SDK event callbacks the Unity host implements. Opportunity events carry the same nine
 * fields as [IAdCallbacks.AdInfoCallback]; ad-info events carry the placement and one ad
 * serialized as a line of the bridge's ad-info list format.
 */
interface IAdsDelegateCallbacks {
    interface AdCachedCallback {
        fun onAdCached(adInfo: String)
    }

    interface AdClickedCallback : IAdCallbacks.AdInfoCallback
    interface AdClosedCallback : IAdCallbacks.AdInfoCallback
    interface AdDisplayedCallback : IAdCallbacks.AdInfoCallback
    interface AdRewardedCallback : IAdCallbacks.AdInfoCallback

    interface AdDisplayFailedCallback {
        fun onAdDisplayFailed(
            errorCode: Int,
            errorMessage: String,
            mediationId: Int,
            revenue: Double,
            placementId: String,
            adType: Int,
            opportunityId: String,
            strategy: String,
            cachedInterstitialAdInfos: String,
            cachedRewardedAdInfos: String,
            displayedAdInfos: String
        )
    }

    interface AdImpressionCallback {
        fun onAdImpression(placementId: String, adInfo: String)
    }

    interface BannerAdShownCallback {
        fun onBannerAdShown(placementName: String, adInfo: String)
    }

    interface EvaluateDisplayAttemptCallback {
        /** Returns null to allow the display, or the reason that blocks it. */
        fun evaluateDisplayAttempt(adType: Int, placementId: String): String?
    }
}
