package adsmanager.core.mediation

import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.utils.WildLogger

/**
 * One mediation SDK: initializes it and creates its ad units. The members with a body are optional
 * for mediations that have nothing to do there.
 */
interface IWildMediationAdapter {
    val id: MediationId
    val version: String

    /** Throws [adsmanager.core.api.AdError.FailedToInitializeMediation] when the SDK does not start. */
    suspend fun initialize()

    /** @return null if no banner units are configured */
    fun createBannerAd(): IWildBannerAd?
    fun createInterstitialAd(adUnitId: String): IWildFullScreenAd
    fun createInterstitialAds(): MutableList<IWildFullScreenAd>
    fun createRewardedAd(adUnitId: String): IWildFullScreenAd
    fun createRewardedAds(): MutableList<IWildFullScreenAd>

    /** The stored consent changed; null means it was cleared. */
    fun onConsentChanged(hasConsent: Boolean?) {}

    fun setMetadata(metadata: IWildAdsMetadata) {}

    fun trackAppEvent(eventName: String, params: Map<String, String>) {
        WildLogger.log("$id app event $eventName $params", LogLevel.DEBUG)
    }
}
