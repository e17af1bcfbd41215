package adsmanager.core.mediation.max

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.MaxConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.app.Activity

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * AppLovin MAX mediation: initializes the AppLovin SDK with maxConfig's SDK key, test devices and
 * filtered networks, and creates one adapter per MAX ad unit the config names.
 */
class MaxMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
) : IWildMediationAdapter {
    override val id: MediationId = MediationId.MAX
    override val version: String = AppLovinSdk.VERSION

    /** Read when used; initialize fails first when the config has no maxConfig. */
    private val config: MaxConfig get() = adsConfig.maxConfig!!

    override suspend fun initialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        val startTimeMillis = System.currentTimeMillis()
        val maxConfig = adsConfig.maxConfig
        if (maxConfig == null) {
            val exception = AdError.FailedToInitializeMediation("MAX mediation needs a maxConfig with its SDK key")
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTimeMillis, exception)
            throw exception
        }

        val sdk = AppLovinSdk.getInstance(activity)
        sdk.settings.setVerboseLogging(maxConfig.verboseLogging)
        val initConfig = AppLovinSdkInitializationConfiguration.builder(maxConfig.sdkKey)
            .setTestDeviceAdvertisingIds(maxConfig.testDeviceAdvertisingIds)
            .setExcludedAdNetworks(maxConfig.filteredAdNetworks)
            .build()
        suspendCancellableCoroutine<Unit> { continuation ->
            sdk.initialize(initConfig) { continuation.resume(Unit) }
        }
        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTimeMillis)
    }

    /** AppLovin has no call to unset the consent, so a cleared one leaves the last value given. */
    override fun onConsentChanged(hasConsent: Boolean?) {
        hasConsent?.let { AppLovinPrivacySettings.setHasUserConsent(it, activity) }
    }

    /**
     * A banner for the first of maxConfig's banner units.
     *
     * @return null if no banner units are configured
     */
    override fun createBannerAd(): IWildBannerAd? =
        config.bannerAdUnits.firstOrNull()?.let { MaxBannerAdapter(it.adUnitId, activity) }

    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd =
        MaxInterstitialAdapter(adUnitId, activity, adsAnalytics)

    override fun createInterstitialAds(): MutableList<IWildFullScreenAd> =
        config.interstitialAdUnits.map { createInterstitialAd(it.adUnitId) }.toMutableList()

    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd =
        MaxRewardedAdapter(adUnitId, activity, adsAnalytics)

    override fun createRewardedAds(): MutableList<IWildFullScreenAd> =
        config.rewardedAdUnits.map { createRewardedAd(it.adUnitId) }.toMutableList()
}
