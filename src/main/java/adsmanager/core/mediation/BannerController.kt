/*
 * Runs one banner ad placement for a single Activity. It loads the ad with exponential backoff
 * while the memory monitor allows it, attaches the ad's view to the activity content at a resolved
 * screen position, and starts or stops the ad's auto-refresh as the banner is shown, hidden or
 * destroyed. Callbacks from the ad update the loaded and shown state and feed analytics and the
 * delegate. Atomic flags coordinate the caching coroutine with calls from other threads, and view
 * changes are posted with runOnUiThread. Configuration broadcasts re-lay out an attached banner,
 * and destroying the host activity stops the controller and unregisters it.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPosition
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.configuration.IBannerPlacementConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.utils.BannerPositioner

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BannerController(
    private val ad: IWildBannerAd,
    private val analytics: IAnalyticsReporter,
    private var adsConfig: WildAdsConfig,
    private val activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val mediationId: MediationId,
    private var bannerPreferredPosition: BannerAutoPosition?,
    private var adsDelegate: IAdsDelegate?,
    val scope: CoroutineScope,
) : BroadcastReceiver(), IWildBannerAdListener, Application.ActivityLifecycleCallbacks {

    internal var lastAdInfo: WildAdInfo? = null
    private var lastImpressionTimestamp: Long? = null
    internal var retryCount: Int = 0
    val adType: AdType = AdType.BANNER
    private var bannerConfig: IBannerPlacementConfig = adsConfig.globalBannerPlacementConfig
    /**
     * A forced position wins, then the caller's preference, then the config's automatic position;
     * with no forced or preferred position, automaticPosition is used.
     */
    private var position: BannerAutoPosition = bannerConfig.forcedPosition ?: bannerPreferredPosition ?: bannerConfig.automaticPosition
    /**
     * Once set by destroyBanner or by destruction of the host activity, this blocks new caching
     * loops; only showBanner on an unloaded banner clears it.
     */
    private val isStopped = AtomicBoolean(false)
    /**
     * Lets only one coroutine run the caching loop at a time; any coroutine launched while another
     * is caching returns at once.
     */
    internal val isCaching = AtomicBoolean(false)
    private val baseDelayMs: Long = 1000L
    private val maxDelayMs: Long = 32_000L
    internal var isBannerVisible: AtomicBoolean = AtomicBoolean(false)
    /**
     * Ensures bannerAdShown reaches the delegate once per showing; hideBanner and destroyBanner
     * reset it.
     */
    internal val hasNotifiedBannerShown: AtomicBoolean = AtomicBoolean(false)
    internal var isBannerLoaded: Boolean = false

    /**
     * Built during construction, so an analytics opportunity starts as soon as the controller
     * exists.
     */
    private var opportunity: BannerViewOpportunity = createBannerViewOpportunity()

    init {
        // The listener is set before any load, so no callback is missed.
        ad.setListener(this@BannerController)

        // Marking the banner visible here makes the first successful load attach the view through
        // updateLayout.
        if (bannerConfig.enableAutomaticDisplay) {
            isBannerVisible.set(true)
        }
        if (adsConfig.autoCacheAds)
            startCacheWithBackoff()

        // Listen to configuration changes
        activity.registerReceiver(this@BannerController, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
        activity.application.registerActivityLifecycleCallbacks(this@BannerController)
    }

    private fun createBannerViewOpportunity(): BannerViewOpportunity {
        // Clearing the timestamp makes the first onAdDisplayed of a new opportunity report a null
        // delay.
        lastImpressionTimestamp = null
        return BannerViewOpportunity("global-banner").also {
            analytics.bannerViewOpportunityStart(it)
        }
    }

    fun showBanner(position: BannerAutoPosition) {
        this@BannerController.position = bannerConfig.forcedPosition ?: position
        // Kept as the caller's preference, which a config change resolves again.
        bannerPreferredPosition = position

        if (isBannerLoaded) {
            // Notify the delegate if the loaded banner hasn't been reported as shown yet
            lastAdInfo?.let { 
                // Uses the same compareAndSet as onAdDisplayed, so whichever call runs first is
                // the only one that notifies.
                if (hasNotifiedBannerShown.compareAndSet(false, true)) {
                    adsDelegate?.bannerAdShown(it, opportunity.placementName)
                }
            }
        }

        if (!isBannerLoaded) {
            // Load the banner; a show after destroyBanner lifts its stop.
            isStopped.set(false)
            startCacheWithBackoff()
        }
        isBannerVisible.set(true)
        updateLayout()
    }

    fun hideBanner() {
        isBannerVisible.set(false)
        hasNotifiedBannerShown.set(false)
        if (ad.isAutoRefreshActive()) {
            ad.stopAutoRefresh()
            analytics.bannerPauseAutoRefresh(opportunity)
        }
        activity.runOnUiThread {
            val view = ad.getView()
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }

    fun destroyBanner() {
        isBannerVisible.set(false)
        hasNotifiedBannerShown.set(false)
        isStopped.set(true)
        activity.runOnUiThread {
            val view = ad.getView()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        if (ad.isAutoRefreshActive()) {
            ad.stopAutoRefresh()
            analytics.bannerPauseAutoRefresh(opportunity)
        }
        ad.destroy()
        isBannerLoaded = false
        // The destroyed banner's opportunity ends here; the next banner gets a new one.
        analytics.bannerViewOpportunityStop(opportunity)
        opportunity = createBannerViewOpportunity()
    }

    private fun startCacheWithBackoff() {
        scope.launch {
            if (isStopped.get()) return@launch
            // Checked before the try block, so a coroutine that loses this race does not reset
            // isCaching in finally.
            if (!isCaching.compareAndSet(false, true)) return@launch
            try {
                if (isStopped.get()) return@launch

                // A call made after earlier failures waits before its first attempt. The wait is
                // 1000 ms times 2^retryCount, capped at 32000 ms: retryCount 3 gives 8000 ms, and
                // 5 or more gives 32000 ms. The min(…, 30) keeps the shift from overflowing.
                if (retryCount > 0) {
                    val delayMs = (baseDelayMs * (1L shl min(retryCount, 30))).coerceAtMost(maxDelayMs)
                    delay(delayMs)
                }

                while (!isStopped.get()) {
                    // Loads only while the memory limit for banners is not reached; otherwise the
                    // loop records a skip and backs off.
                    if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType).not()) {
                        ad.load()
                        // The banner counts as loaded as soon as load() returns, not when
                        // onAdLoaded arrives; a load failure clears it.
                        isBannerLoaded = true
                        if (isBannerVisible.get())
                            updateLayout()
                        retryCount = 0
                        break
                    }

                    // The skip is reported with the count from before the increment, so the first
                    // skip reports 0.
                    analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount)
                    retryCount++

                    if (isStopped.get()) break
                    if (retryCount > 0) {
                        val delayMs = (baseDelayMs * (1L shl min(retryCount, 30))).coerceAtMost(maxDelayMs)
                        delay(delayMs)
                    }
                }
            } finally {
                // Runs even if the coroutine is cancelled during delay, so later calls can start
                // caching again.
                isCaching.set(false)
            }
        }
    }

    private fun checkMemoryLimit() {
        // Detect if there's a memory limit and cancel a banner ad if it's the case
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType) && ad.isAutoRefreshActive()) {
            val view = ad.getView()
            (view.parent as? ViewGroup)?.removeView(view)
            ad.destroy()
            isBannerLoaded = false
            analytics.bannerPauseAutoRefresh(opportunity)
            // Reloading goes through the same backoff loop, which waits again while memory stays
            // over the limit.
            startCacheWithBackoff()
        }
    }

    fun updateLayout() {
        activity.runOnUiThread {
            val bannerView = ad.getView()
            // The high elevation and hardware layer keep the banner drawn above content siblings
            // with lower elevation.
            bannerView.elevation = 1000f
            bannerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            bannerView.setWillNotDraw(false)
            bannerView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

            configureBannerLayout(bannerView)
            // The view is added once; later calls only replace its layout params in
            // configureBannerLayout.
            if (bannerView.parent == null) {
                activity.addContentView(bannerView, bannerView.layoutParams)
            }
            // Auto-refresh runs while the banner is on screen; hideBanner and destroyBanner stop it.
            if (!ad.isAutoRefreshActive()) {
                // Checking first prevents a double start and duplicate bannerStartAutoRefresh
                // events when updateLayout runs repeatedly.
                ad.startAutoRefresh()
                analytics.bannerStartAutoRefresh(opportunity)
            }
        }
    }

    private fun configureBannerLayout(banner: ViewGroup) {
        // Reset banner state
        banner.rotation = 0f
        banner.translationX = 0f
        banner.translationY = 0f

        // A 320×50 dp banner in pixels; at density 2 this is 640×100.
        val bannerWidthPx = (320 * activity.resources.displayMetrics.density).toInt()
        val bannerHeightPx = (50 * activity.resources.displayMetrics.density).toInt()

        val params = FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx)

        val position = BannerPositioner.getBannerPosition(activity, this.position)

        when (position) {
            BannerPosition.TOP ->  {
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            BannerPosition.BOTTOM -> {
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            BannerPosition.LEFT -> {
                params.gravity = Gravity.START or Gravity.CENTER_VERTICAL

                // Rotate banner for left side
                banner.rotation = -90f
                // Rotation pivots on the view's centre, so the rotated strip sits (width − height)
                // / 2 in from the box edge. At density 2 this is (640 − 100) / 2 = 270, and a −270
                // margin moves the strip to the screen's left edge.
                params.leftMargin = -((bannerWidthPx - bannerHeightPx) / 2)
            }
            BannerPosition.RIGHT -> {
                params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                banner.rotation = 90f
                // Rotate banner for right side
                params.rightMargin = -((bannerWidthPx - bannerHeightPx) / 2)
            }
        }

        banner.layoutParams = params
    }

    fun onConfigurationChanged(newConfig: WildAdsConfig) {
        adsConfig = newConfig
        bannerConfig = adsConfig.globalBannerPlacementConfig
        // The preferred position is resolved again against the new config, so a newly forced
        // position takes effect.
        position = bannerConfig.forcedPosition ?: bannerPreferredPosition ?: bannerConfig.automaticPosition
        // A disabled placement is hidden. Otherwise automatic display shows a hidden banner, and a
        // banner that is already visible is only re-laid out.
        if (!bannerConfig.enabled) {
            hideBanner()
        }
        else if (bannerConfig.enableAutomaticDisplay && isBannerVisible.get()
                .not()
        ) {
            showBanner(position)
        }
        else if (isBannerVisible.get()) {
            updateLayout()
        }
    }

    // BroadcastReceiver.
    override fun onReceive(context: Context?, intent: Intent?) {
        // Position rules can depend on orientation, so each configuration broadcast recomputes the
        // gravity, rotation and margins.
        val banner = ad.getView()
        // Only an attached banner is re-laid out, in either orientation.
        if(banner.parent != null) {
            configureBannerLayout(banner)
            banner.requestLayout()
        }
    }

    // IWildBannerAdListener.
    override fun onAdLoaded(adInfo: WildAdInfo) {
        // Stored so that showBanner can report this ad to the delegate if it runs before any
        // display callback.
        lastAdInfo = adInfo
        analytics.bannerCacheSuccess(opportunity, adInfo)
        // A completed load can push memory over the limit, so the banner may be torn down and
        // reloaded here.
        checkMemoryLimit()
    }

    override fun onAdLoadFailed(error: AdError) {
        // Clears the flag set optimistically after load(), so the next showBanner starts caching
        // again.
        isBannerLoaded = false
        analytics.bannerCacheFail(opportunity, error)
        checkMemoryLimit()
    }

    override fun onAdDisplayed(adInfo: WildAdInfo) {
        lastAdInfo = adInfo
        // Milliseconds since the previous impression in this opportunity, or null for the first
        // one.
        val delay = lastImpressionTimestamp?.let { (System.currentTimeMillis() - it) }
        analytics.bannerViewStart(opportunity, adInfo, delay)
        lastImpressionTimestamp = System.currentTimeMillis()

        // Notify the delegate that the banner ad is shown
        if (hasNotifiedBannerShown.compareAndSet(false, true)) {
            adsDelegate?.bannerAdShown(adInfo, opportunity.placementName)
        }
        // Unlike bannerAdShown, adImpression is sent for every display, including refreshes.
        adsDelegate?.adImpression(adInfo, opportunity.placementName)
    }

    override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {
        analytics.bannerViewFail(opportunity, error, adInfo)
    }

    override fun onAdClicked(adInfo: WildAdInfo) {
        analytics.bannerViewClick(opportunity, adInfo)
    }

    override fun onAdRevenuePaid(adInfo: WildAdInfo) {
        analytics.adRevenuePaid(adInfo)
    }

    // Application.ActivityLifecycleCallbacks.
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /** The banner lives in this activity's content, so the controller stops with it. */
    override fun onActivityDestroyed(activity: Activity) {
        // The callback is registered on the whole application, so events for other activities are
        // ignored.
        if (activity !== this.activity) return
        isStopped.set(true)
        activity.unregisterReceiver(this)
        activity.application.unregisterActivityLifecycleCallbacks(this)
        if (ad.isAutoRefreshActive()) ad.stopAutoRefresh()
        // The opportunity is closed without a replacement, because this controller does no further
        // work after its activity is destroyed.
        analytics.bannerViewOpportunityStop(opportunity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}
}
