/*
 * Brings up Unity LevelPlay and builds the adapters over it. initialize turns LevelPlay's
 * callback-based init into a suspending call and reports its start, then success or failure with
 * the start time, to analytics. The create methods read the LevelPlay part of the config on each
 * call and return new adapters that share this adapter's analytics reporter; the banner also gets
 * the activity.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.LevelPlayConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.app.Activity

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Unity LevelPlay mediation: initializes LevelPlay with levelPlayConfig's app key and creates one
 * adapter per LevelPlay ad unit the config names.
 */
class LevelPlayMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
) : IWildMediationAdapter {
    override val id: MediationId = MediationId.LEVEL_PLAY
    /**
     * Read from the SDK once, when this adapter is built, and sent with every initialization
     * event.
     */
    override val version: String = LevelPlay.getSdkVersion()

    /** Read when used; initialize fails first when the config has no levelPlayConfig. */
    private val config: LevelPlayConfig get() = adsConfig.levelPlayConfig!!

    override suspend fun initialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        val startTimeMillis = System.currentTimeMillis()
        try {
            // A missing config or app key is thrown inside the try, so it is reported as an
            // initialization failure just like an SDK one.
            val appKey = adsConfig.levelPlayConfig?.appKey
                ?: throw AdError.FailedToInitializeMediation("LevelPlay mediation needs a levelPlayConfig with its app key")
            // Suspends until LevelPlay calls back; a failure resumes with an AdError, which the
            // catch below reports and rethrows. Cancelling the caller ends the wait with a
            // CancellationException, which is not an AdError, so it is neither reported as a
            // failure nor counted as a success.
            suspendCancellableCoroutine<Unit> { continuation ->
                LevelPlay.init(activity, LevelPlayInitRequest.Builder(appKey).build(), object : LevelPlayInitListener {
                    override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                        continuation.resume(Unit)
                    }

                    override fun onInitFailed(error: LevelPlayInitError) {
                        continuation.resumeWithException(AdError.FailedToInitializeMediation(error.errorMessage))
                    }
                })
            }
        } catch (e: AdError) {
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTimeMillis, e)
            throw e
        }
        // Only reached when init succeeded.
        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTimeMillis)
    }

    /** LevelPlay has no call to unset the consent, so a cleared one leaves the last value given. */
    override fun onConsentChanged(hasConsent: Boolean?) {
        hasConsent?.let { LevelPlay.setConsent(it) }
    }

    /**
     * A banner for the first of levelPlayConfig's banner units.
     *
     * @return null if no banner units are configured
     */
    override fun createBannerAd(): IWildBannerAd? =
        config.bannerAdUnits.firstOrNull()?.let { LevelPlayBannerAdapter(it.adUnitId, activity) }

    /**
     * Each call makes a new adapter with its own LevelPlay ad object.
     */
    override fun createInterstitialAd(adUnitId: String): IWildFullScreenAd =
        LevelPlayInterstitialAdapter(adUnitId, adsAnalytics)

    /**
     * One adapter per configured unit, in config order; the config getter throws
     * NullPointerException when there is no levelPlayConfig.
     */
    override fun createInterstitialAds(): MutableList<IWildFullScreenAd> =
        config.interstitialAdUnits.map { createInterstitialAd(it.adUnitId) }.toMutableList()

    override fun createRewardedAd(adUnitId: String): IWildFullScreenAd =
        LevelPlayRewardedAdapter(adUnitId, adsAnalytics)

    /**
     * Same as for interstitials, over the rewarded units.
     */
    override fun createRewardedAds(): MutableList<IWildFullScreenAd> =
        config.rewardedAdUnits.map { createRewardedAd(it.adUnitId) }.toMutableList()
}
