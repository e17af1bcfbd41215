/*
 * Bridges a simulated full-screen ad to the SDK's full-screen ad interface. load asks the ad to
 * load for the stored activity. On success it builds TEST_MEDIATION ad info carrying the bid floor
 * of the cache request, keeps it and passes it on. show turns the simulated ad's show callbacks
 * into the listener's callbacks, all carrying one ad info. The interstitial and rewarded
 * subclasses only fix which kind of ad the constructor accepts.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.headless.getWildAdInfo
import adsmanager.core.mediation.withBidFloorOf

import android.app.Activity

/**
 * Adapts a simulated test-mediation ad to [IWildFullScreenAd]. It loads for [activity]; its ad
 * info reports the TEST_MEDIATION mediation.
 */
abstract class WildFullScreenAdapter(
    adUnitConfig: AdUnitConfig,
    private val config: WildAdUnitConfig,
    private val ad: WildFullScreenAd,
    private val activity: Activity,
) : IWildFullScreenAd {
    override val adUnitId: String = adUnitConfig.adUnitId

    @Volatile
    final override var adInfo: WildAdInfo? = null
        private set

    /**
     * Both checks are needed because the simulated ad clears its loaded flag when shown, while
     * adInfo stays set from the last successful load.
     */
    override val isReady: Boolean
        get() = ad.isLoaded && adInfo != null

    override fun load(request: CacheRequest, listener: IWildFullScreenAdListener) {
        ad.load(activity, object : WildFullScreenAd.Listener {
            override fun onLoaded() {
                val info = getWildAdInfo(config).copy(mediationId = MediationId.TEST_MEDIATION).withBidFloorOf(request)
                adInfo = info
                listener.onAdLoaded(info)
            }

            // A failed load leaves the previous adInfo in place.
            override fun onLoadFailed(message: String) = listener.onAdLoadFailed(AdError.FailedToLoad(message))
        })
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        // When nothing has loaded, this falls back to fresh info without a bid floor. The
        // simulated ad then reports a show failure, which still needs an ad info.
        val info = adInfo ?: getWildAdInfo(config).copy(mediationId = MediationId.TEST_MEDIATION)
        ad.show(activity, object : WildFullScreenAd.Listener {
            override fun onShown() = listener.onAdDisplayed(info)
            override fun onShowFailed(message: String) =
                listener.onAdDisplayFailed(AdError.AdPresentationFailed(message), info)
            override fun onClicked() = listener.onAdClicked(info)
            override fun onRewarded() = listener.onAdRewarded(info)
            override fun onClosed() = listener.onAdClosed(info)
        })
    }
}

class WildInterstitialAdapter(
    adUnitConfig: AdUnitConfig,
    config: WildAdUnitConfig,
    wildInterstitialAd: WildInterstitialAd,
    activity: Activity,
) : WildFullScreenAdapter(adUnitConfig, config, wildInterstitialAd, activity)

class WildRewardedAdapter(
    adUnitConfig: AdUnitConfig,
    config: WildAdUnitConfig,
    wildRewardedAd: WildRewardedAd,
    activity: Activity,
) : WildFullScreenAdapter(adUnitConfig, config, wildRewardedAd, activity)
