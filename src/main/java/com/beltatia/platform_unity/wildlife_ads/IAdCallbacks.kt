/*
 * Declares the interfaces the bridge calls back through for a single request. One is a plain
 * callback for one opportunity's data; the other is a success and error pair. The error branch
 * sends the same nine fields and then adds a code and a message.
 */
package com.beltatia.platform_unity.wildlife_ads

/**
 * Per-call callbacks the Unity host implements (as AndroidJavaProxy). Every callback carries the
 * nine fields of one AdOpportunityData, in the order the bridge sends them.
 */
interface IAdCallbacks {
    interface AdInfoCallback {
        fun onCallback(
            placementId: String,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String,
            strategy: String,
            cachedInterstitialAdInfos: String,
            cachedRewardedAdInfos: String,
            displayedAdInfos: String
        )
    }

    interface DisplayedCallback {
        fun onSuccess(
            placementId: String,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String,
            strategy: String,
            cachedInterstitialAdInfos: String,
            cachedRewardedAdInfos: String,
            displayedAdInfos: String
        )

        /**
         * The error code and message come after the nine fields, unlike AdDisplayFailedCallback,
         * where they lead, so the host's proxy must read them as the tenth and eleventh arguments.
         */
        fun onError(
            placementId: String,
            mediationId: Int,
            revenue: Double,
            adType: Int,
            opportunityId: String,
            strategy: String,
            cachedInterstitialAdInfos: String,
            cachedRewardedAdInfos: String,
            displayedAdInfos: String,
            errorCode: Int,
            errorMessage: String
        )
    }
}
