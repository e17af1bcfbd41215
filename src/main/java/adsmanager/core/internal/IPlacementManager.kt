package adsmanager.core.internal

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.WildAdsConfig
import androidx.lifecycle.LifecycleOwner

/**
 * Keeps each placement's impression state and decides whether a placement may show an ad now.
 */
internal interface IPlacementManager {
    val adsConfig: WildAdsConfig?

    fun onStart(owner: LifecycleOwner)
    fun onStop(owner: LifecycleOwner)
    fun onConfigurationChanged(newConfig: WildAdsConfig)
    fun setMetadata(metadata: IWildAdsMetadata)
    fun getPlacementState(placementId: String, adType: AdType): PlacementState?
    fun incrementImpressionCount(placementId: String)
    fun adClosed(placementId: String, adType: AdType)
    fun secondsToResetDailyImpressionCount(): Int
    fun getAllPlacementStates(): List<PlacementState>?

    /** Null when the placement may show an ad, otherwise the first rule it breaks. */
    fun canShowPlacement(placement: String, adType: AdType): AdError?
}
