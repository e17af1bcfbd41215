package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.internal.CacheRequest

import android.app.Activity

/**
 * What the full-screen adapters over a mediation SDK (MAX, LevelPlay) share: the load listener and
 * the bid floor of the latest load, the listener of the running show, and the last loaded ad.
 */
abstract class SdkFullScreenAdapter(override val adUnitId: String) : IWildFullScreenAd {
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

    /** [info] with the bid floor of the latest load. */
    protected fun withLatestBidFloor(info: WildAdInfo): WildAdInfo = request?.let { info.withBidFloorOf(it) } ?: info

    /** Keeps a loaded ad and tells the load listener. */
    protected fun loaded(info: WildAdInfo) {
        adInfo = info
        loadListener?.onAdLoaded(info)
    }

    protected fun loadFailed(error: AdError) {
        loadListener?.onAdLoadFailed(error)
    }
}
