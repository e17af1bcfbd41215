package adsmanager.core.mediation.levelplay

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.withBidFloorOf

import android.app.Activity

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

/**
 * What LevelPlayInterstitialAdapter and LevelPlayRewardedAdapter share: the LevelPlay callbacks,
 * reported as WildAdInfo (with the bid floor of the latest load) to the load listener and to the
 * listener of the running show. LevelPlay
 * hands each ad's revenue with its info, so it goes to analytics when the ad is displayed.
 */
abstract class LevelPlayFullScreenAdapter(
    override val adUnitId: String,
    private val adType: AdType,
    private val adsAnalytics: IAnalyticsReporter,
) : IWildFullScreenAd {
    private var request: CacheRequest? = null
    private var loadListener: IWildFullScreenAdListener? = null

    /** The listener of the running show. */
    private var showListener: IWildFullScreenAdListener? = null

    @Volatile
    final override var adInfo: WildAdInfo? = null
        private set

    protected abstract fun loadAd()

    protected abstract fun showAd(placementId: String, activity: Activity)

    override fun load(request: CacheRequest, listener: IWildFullScreenAdListener) {
        this.request = request
        loadListener = listener
        loadAd()
    }

    override fun show(listener: IWildFullScreenAdListener, placementId: String, activity: Activity) {
        showListener = listener
        showAd(placementId, activity)
    }

    private fun LevelPlayAdInfo.toWild(): WildAdInfo =
        getWildAdInfo(adType).let { info -> request?.let { info.withBidFloorOf(it) } ?: info }

    protected fun onLoaded(info: LevelPlayAdInfo) {
        val wildAdInfo = info.toWild()
        adInfo = wildAdInfo
        loadListener?.onAdLoaded(wildAdInfo)
    }

    protected fun onLoadFailed(error: LevelPlayAdError) {
        loadListener?.onAdLoadFailed(AdError.FailedToLoad(error.errorMessage))
    }

    protected fun onDisplayed(info: LevelPlayAdInfo) {
        val wildAdInfo = info.toWild()
        showListener?.onAdDisplayed(wildAdInfo)
        adsAnalytics.adRevenuePaid(wildAdInfo)
    }

    protected fun onDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
        showListener?.onAdDisplayFailed(AdError.AdPresentationFailed(error.errorMessage), info.toWild())
    }

    protected fun onClicked(info: LevelPlayAdInfo) {
        showListener?.onAdClicked(info.toWild())
    }

    protected fun onRewarded(info: LevelPlayAdInfo) {
        showListener?.onAdRewarded(info.toWild())
    }

    protected fun onClosed(info: LevelPlayAdInfo) {
        showListener?.onAdClosed(info.toWild())
    }
}
