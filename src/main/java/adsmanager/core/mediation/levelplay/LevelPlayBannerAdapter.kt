/*
 * Wraps a LevelPlay banner view behind IWildBannerAd and passes the SDK's banner callbacks on to
 * one optional IWildBannerAdListener. Ad infos are tagged as banners, and SDK errors become
 * AdError values. The adapter registers itself as the view's listener when the view is built.
 * destroy() tears down the current view and builds a fresh one, so after destroy() getView()
 * returns a new, unloaded view and load() is needed again. A flag records whether auto refresh was
 * last started or stopped.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener

import android.app.Activity
import android.view.ViewGroup

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

import java.util.concurrent.atomic.AtomicBoolean

internal class LevelPlayBannerAdapter(
    override val adUnitId: String,
    private val activity: Activity,
) : IWildBannerAd, LevelPlayBannerAdViewListener {
    private var listener: IWildBannerAdListener? = null
    private val autoRefreshActive = AtomicBoolean(false)
    /**
     * Replaced on every destroy(), so a view fetched earlier through getView() stays the old,
     * destroyed one.
     */
    private var bannerAd: LevelPlayBannerAdView = createBannerAd()

    private fun createBannerAd(): LevelPlayBannerAdView {
        val adSize = LevelPlayAdSize.BANNER
        val config = LevelPlayBannerAdView.Config.Builder().setAdSize(adSize).build()
        return LevelPlayBannerAdView(activity, adUnitId, config).apply {
            // Registers this adapter so the SDK callbacks reach the forwarding methods below.
            setBannerListener(this@LevelPlayBannerAdapter)
        }
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    override fun getView(): ViewGroup = bannerAd

    override fun destroy() {
        bannerAd.destroy()
        // Cleared so isAutoRefreshActive() reports false for the replacement view until
        // startAutoRefresh() runs.
        autoRefreshActive.set(false)
        // Pre-initialize a new banner ad so that it will be ready when `load()` is called again.
        bannerAd = createBannerAd()
    }

    override fun load() {
        bannerAd.loadAd()
    }

    override fun isAutoRefreshActive(): Boolean = autoRefreshActive.get()

    override fun startAutoRefresh() {
        autoRefreshActive.set(true)
        bannerAd.resumeAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        bannerAd.pauseAutoRefresh()
    }

    /**
     * Callbacks that arrive while no listener is set are dropped.
     */
    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        listener?.onAdLoaded(adInfo.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // Only the SDK message is carried over into the AdError.
        listener?.onAdLoadFailed(AdError.FailedToLoad(error.errorMessage))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        listener?.onAdDisplayed(adInfo.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdDisplayFailed(
        adInfo: LevelPlayAdInfo,
        error: LevelPlayAdError,
    ) {
        listener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.errorMessage),
            adInfo.getWildAdInfo(AdType.BANNER),
        )
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(adInfo.getWildAdInfo(AdType.BANNER))
    }
}
