package adsmanager.core.mediation.max

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.withBidFloorOf

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError

/**
 * What MaxInterstitialAdapter and MaxRewardedAdapter share: the MAX callbacks, reported as
 * WildAdInfo (with the bid floor of the latest load) to the load listener and to the listener of
 * the running show. Revenue goes to analytics as the SDK pays it.
 */
abstract class MaxFullScreenAdapter(
    override val adUnitId: String,
    private val adType: AdType,
    private val adsAnalytics: IAnalyticsReporter,
) : IWildFullScreenAd, MaxAdListener, MaxAdRevenueListener {
    private var request: CacheRequest? = null
    private var loadListener: IWildFullScreenAdListener? = null

    /** The listener of the running show. */
    protected var showListener: IWildFullScreenAdListener? = null
        private set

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

    protected fun info(ad: MaxAd): WildAdInfo =
        ad.getWildAdInfo(adType).let { info -> request?.let { info.withBidFloorOf(it) } ?: info }

    override fun onAdLoaded(ad: MaxAd) {
        val info = info(ad)
        adInfo = info
        loadListener?.onAdLoaded(info)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loadListener?.onAdLoadFailed(AdError.FailedToLoad(error.message, error.waterfall.toAnalyticsParams()))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        showListener?.onAdDisplayed(info(ad))
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        showListener?.onAdDisplayFailed(AdError.AdPresentationFailed(error.message), info(ad))
    }

    override fun onAdClicked(ad: MaxAd) {
        showListener?.onAdClicked(info(ad))
    }

    override fun onAdHidden(ad: MaxAd) {
        showListener?.onAdClosed(info(ad))
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        adsAnalytics.adRevenuePaid(info(ad))
    }
}
