/*
 * Wraps an AppLovin MAX banner view behind the IWildBannerAd interface and relays MAX callbacks to
 * an optional IWildBannerAdListener, converting each MaxAd with getWildAdInfo. The adapter
 * registers itself as the view's ad and revenue listener, so all events pass through it. A
 * callback that arrives while no listener is set is dropped. The auto-refresh flag is kept here
 * rather than read from the view, and destroy swaps in a fresh view, so state and view are reset
 * together.
 */
package adsmanager.core.mediation.max

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

import java.util.concurrent.atomic.AtomicBoolean

class MaxBannerAdapter(
    override val adUnitId: String,
    private val activity: Activity,
) : IWildBannerAd, MaxAdViewAdListener, MaxAdRevenueListener {
    private var listener: IWildBannerAdListener? = null
    private val autoRefreshActive = AtomicBoolean(false)

    private var bannerAd: MaxAdView = createBannerAd()

    private fun createBannerAd() =
        MaxAdView(adUnitId, activity).apply {
            val isTablet = AppLovinSdkUtils.isTablet(activity)
            // The height is 90 dp on tablets and 50 dp otherwise, converted to pixels. The width
            // always fills the parent.
            val heightPx = AppLovinSdkUtils.dpToPx(activity, if (isTablet) 90 else 50)
            layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    heightPx,
                )
            setBackgroundColor(Color.TRANSPARENT)
            // Every view built here, including the replacements made by destroy, reports back to
            // this same adapter.
            setListener(this@MaxBannerAdapter)
            setRevenueListener(this@MaxBannerAdapter)
        }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    override fun getView(): ViewGroup = bannerAd

    /**
     * After this call the adapter holds a new view that has not been loaded and has auto-refresh
     * marked off. A caller that kept the old view from getView still holds the destroyed instance
     * and must fetch the view again and call load.
     */
    override fun destroy() {
        bannerAd.destroy()
        autoRefreshActive.set(false)
        bannerAd = createBannerAd()
    }

    override fun startAutoRefresh() {
        autoRefreshActive.set(true)
        bannerAd.startAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        bannerAd.stopAutoRefresh()
    }

    override fun load() {
        bannerAd.loadAd()
    }

    /**
     * Reflects only the calls to startAutoRefresh, stopAutoRefresh and destroy, not the view's own
     * refresh state.
     */
    override fun isAutoRefreshActive(): Boolean = autoRefreshActive.get()

    override fun onAdLoaded(ad: MaxAd) {
        listener?.onAdLoaded(ad.getWildAdInfo(AdType.BANNER))
    }

    override fun onAdLoadFailed(
        adUnitId: String,
        error: MaxError,
    ) {
        // The failure carries the MAX message and the waterfall map. That map is empty when MAX
        // gives no waterfall.
        listener?.onAdLoadFailed(
            AdError.FailedToLoad(
                error.message,
                error.waterfall.toAnalyticsParams(),
            ),
        )
    }

    override fun onAdDisplayFailed(
        ad: MaxAd,
        error: MaxError,
    ) {
        listener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.message),
            ad.getWildAdInfo(AdType.BANNER),
        )
    }

    override fun onAdClicked(ad: MaxAd) {
        listener?.onAdClicked(ad.getWildAdInfo(AdType.BANNER))
    }

    /**
     * Each revenue callback first reports onAdDisplayed and then onAdRevenuePaid with the same
     * info. The listener therefore sees a display right before its revenue, while MAX's own
     * onAdDisplayed below sends nothing.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        val adInfo = ad.getWildAdInfo(AdType.BANNER)
        listener?.onAdDisplayed(adInfo)
        listener?.onAdRevenuePaid(adInfo)
    }

    /**
     * Expand, collapse, display and hide events are not forwarded.
     */
    override fun onAdExpanded(ad: MaxAd) {}

    override fun onAdCollapsed(ad: MaxAd) {}

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdHidden(ad: MaxAd) {}
}
