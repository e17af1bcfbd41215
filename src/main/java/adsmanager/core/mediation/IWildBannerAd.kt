package adsmanager.core.mediation

import adsmanager.core.api.AdError

import android.view.ViewGroup

/** A banner ad unit of a mediation, shown through the view [getView] returns. */
interface IWildBannerAd {
    val adUnitId: String

    /** Some mediations replace the view on reload, so callers ask for it each time. */
    fun getView(): ViewGroup
    fun destroy()
    fun setListener(listener: IWildBannerAdListener)
    fun removeListener()
    fun load()
    fun startAutoRefresh()
    fun stopAutoRefresh()
    fun isAutoRefreshActive(): Boolean
}

interface IWildBannerAdListener {
    fun onAdLoaded(adInfo: WildAdInfo)
    fun onAdLoadFailed(error: AdError)
    fun onAdDisplayed(adInfo: WildAdInfo)
    fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo)
    fun onAdClicked(adInfo: WildAdInfo)
    fun onAdRevenuePaid(adInfo: WildAdInfo)
}
