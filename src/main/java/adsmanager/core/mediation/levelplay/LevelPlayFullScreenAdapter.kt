package adsmanager.core.mediation.levelplay

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.mediation.SdkFullScreenAdapter
import adsmanager.core.mediation.WildAdInfo

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

/**
 * What LevelPlayInterstitialAdapter and LevelPlayRewardedAdapter share: the LevelPlay callbacks,
 * reported as WildAdInfo (with the bid floor of the latest load) to the load listener and to the
 * listener of the running show. LevelPlay
 * hands each ad's revenue with its info, so it goes to analytics when the ad is displayed.
 */
abstract class LevelPlayFullScreenAdapter(
    adUnitId: String,
    private val adType: AdType,
    private val adsAnalytics: IAnalyticsReporter,
) : SdkFullScreenAdapter(adUnitId) {

    private fun LevelPlayAdInfo.toWild(): WildAdInfo = withLatestBidFloor(getWildAdInfo(adType))

    protected fun onLoaded(info: LevelPlayAdInfo) = loaded(info.toWild())

    protected fun onLoadFailed(error: LevelPlayAdError) {
        loadFailed(AdError.FailedToLoad(error.errorMessage))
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
