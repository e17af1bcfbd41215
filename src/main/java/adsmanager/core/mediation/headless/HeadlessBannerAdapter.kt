package adsmanager.core.mediation.headless

import adsmanager.core.api.AdError
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.WildAdInfo

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HeadlessBannerAdapter(
    override val adUnitId: String,
    var config: WildAdUnitConfig,
    private val context: Context,
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
    bannerViewOverride: ViewGroup? = null
) : IWildBannerAd {

    /**
     * Falls back to a 320x50 transparent FrameLayout; FrameLayout.LayoutParams takes pixels, so
     * the size is not density-scaled.
     */
    private val bannerView: ViewGroup = bannerViewOverride ?: FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(320, 50) // Standard banner size
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    private var listener: IWildBannerAdListener? = null
    internal var isLoaded = false
    private var wasShown = false
    private var autoRefreshJob: Job? = null
    private val autoRefreshActive = AtomicBoolean(false)
    private var adInfo: WildAdInfo? = null

    init {
        // A banner loaded while hidden reports its display once its view is attached.
        bannerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = checkIfTriggerBannerDisplayed()
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun getView(): ViewGroup = bannerView

    override fun destroy() {
        // The reload loop ends with the ad, and a new load is needed before the next display.
        stopAutoRefresh()
        isLoaded = false
        removeViewFromParent(bannerView)
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    override fun load() {
        scope.launch {
            loadAd()
        }
    }

    /** Resuming a banner whose ad was already displayed loads the next one at once. */
    override fun startAutoRefresh() {
        if (autoRefreshActive.compareAndSet(false, true) && isLoaded && wasShown) load()
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    override fun isAutoRefreshActive(): Boolean {
        return autoRefreshActive.get()
    }

    private suspend fun loadAd() {
        if (config.shouldDelayLoadWithFallback()) {
            delay(config.loadDelayMsWithFallback())
        }

        // A failed load clears isLoaded so no display event fires, and the failure is posted as a
        // new coroutine that runs after loadAd returns.
        if (config.shouldFailLoadWithFallback()) {
            isLoaded = false
            val loadError = AdError.FailedToLoad("Test mediation configured to fail banner load")
            scope.launch {
                listener?.onAdLoadFailed(loadError)
            }
            return
        }

        isLoaded = true
        val info = getWildAdInfo(config)
        // Stored before the display check, because triggerBannerDisplayed reads adInfo with !!.
        adInfo = info
        listener?.onAdLoaded(info)

        // Reset wasShown for new ad
        wasShown = false
        // Fires only if the view is already attached; otherwise a later
        // checkIfTriggerBannerDisplayed call fires it once attached.
        checkIfTriggerBannerDisplayed()
    }

    /**
     * Checks if the conditions are met to trigger the banner displayed event.
     * This method checks if the banner view has a parent (is attached to a view hierarchy)
     * and if the ad is loaded and has not been shown yet.
     * If these conditions are true, it triggers the banner displayed event.
     */
    internal fun checkIfTriggerBannerDisplayed() {
        // wasShown limits this to one display event per loaded ad.
        if (bannerView.parent != null && isLoaded && !wasShown) {
            triggerBannerDisplayed()
        }
    }

    private fun triggerBannerDisplayed() {
        // A display that has not run yet is replaced, so two checks before it runs fire once.
        autoRefreshJob?.cancel()
        // Kept as the refresh job, so stopAutoRefresh ends the reload loop.
        autoRefreshJob = scope.launch {
            wasShown = true
            if (!config.shouldFailShowWithFallback()) {
                // Notify listeners that the ad was displayed
                listener?.onAdDisplayed(adInfo!!)
            } else {
                // Simulate ad display failure
                val failError = AdError.AdPresentationFailed("Test mediation configured to fail banner show")
                listener?.onAdDisplayFailed(failError, adInfo!!)
            }
            // Simulate loading a new ad after display
            delay(5000)
            loadAd()
        }
    }

    /**
     * Cleans up any resources held by this adapter.
     */
    fun cleanup() {
        destroy()
        listener = null
    }

    /**
     * A null view or a view without a ViewGroup parent is left as is.
     */
    private fun removeViewFromParent(view: View?) {
        view?.let {
            val parent = it.parent
            if (parent is ViewGroup) {
                parent.removeView(it)
            }
        }
    }
}
