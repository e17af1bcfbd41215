package adsmanager.core.mediation.max

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.mediation.SdkFullScreenAdapter
import adsmanager.core.mediation.WildAdInfo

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
    adUnitId: String,
    private val adType: AdType,
    private val adsAnalytics: IAnalyticsReporter,
) : SdkFullScreenAdapter(adUnitId), MaxAdListener, MaxAdRevenueListener {

    protected fun info(ad: MaxAd): WildAdInfo = withLatestBidFloor(ad.getWildAdInfo(adType))

    override fun onAdLoaded(ad: MaxAd) = loaded(info(ad))

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loadFailed(AdError.FailedToLoad(error.message, error.waterfall.toAnalyticsParams()))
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
