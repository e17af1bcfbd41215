/*
 * Simulates a banner for the test mediation. load posts a task to the main-thread handler that
 * runs after the unit's delay and reports either a load failure or a fresh ad info, resetting the
 * display flag. Display and revenue then wait until the view is attached to a window, whether that
 * is already true at load or happens later through the attach listener. A self-reposting runnable
 * drives the refresh, and an atomic flag keeps it from being scheduled twice. destroy clears every
 * posted task before removing the view.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.headless.getWildAdInfo

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A visible test banner. It loads after the unit's load delay; a loaded banner reports its display
 * and revenue once, when its view is attached to a window (or at load if it already is). While
 * auto-refresh runs it loads a new ad every [REFRESH_INTERVAL_MS]. Callbacks run on the main thread.
 */
class WildBannerAdapter(
    override val adUnitId: String,
    private val config: WildAdUnitConfig,
    private val activity: Activity,
) : IWildBannerAd {
    private val handler = Handler(activity.mainLooper)

    @Volatile
    private var listener: IWildBannerAdListener? = null

    @Volatile
    private var adInfo: WildAdInfo? = null
    /**
     * Read and written only in main-thread tasks and in the attach callback, which also runs on
     * the main thread. It is reset for each loaded ad so that every ad reports its display once.
     */
    private var displayReported = false
    private val autoRefreshActive = AtomicBoolean(false)

    private val bannerView: FrameLayout = FrameLayout(activity).apply {
        setBackgroundColor(Color.parseColor("#FF2E7D32"))
        addView(
            TextView(activity).apply {
                text = "Test banner · ${config.networkNameWithFallback()}"
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        // A click before any load, or after destroy, is ignored because adInfo is null.
        setOnClickListener { adInfo?.let { listener?.onAdClicked(it) } }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = reportDisplayIfDue()
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    private val refresh = object : Runnable {
        override fun run() {
            load()
            // The repost happens when the refresh starts, not when the load finishes. With a 2000
            // ms load delay, loads land at 32 s, 62 s, 92 s and so on.
            handler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun getView(): ViewGroup = bannerView

    /** Stops refreshing, drops pending loads and the ad, and detaches the view. */
    override fun destroy() {
        autoRefreshActive.set(false)
        // Passing null removes both the refresh runnable and any delayed load task, so no load
        // result arrives after destroy.
        handler.removeCallbacksAndMessages(null)
        adInfo = null
        // Posted so the removal runs on the main thread. It is queued after the clear, so the
        // clear does not remove it.
        handler.post { (bannerView.parent as? ViewGroup)?.removeView(bannerView) }
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    override fun load() {
        val delayMs = if (config.shouldDelayLoadWithFallback()) config.loadDelayMsWithFallback() else 0L
        handler.postDelayed({
            if (config.shouldFailLoadWithFallback()) {
                listener?.onAdLoadFailed(AdError.FailedToLoad("Test mediation configured to fail banner load"))
                return@postDelayed
            }
            val info = getWildAdInfo(config).copy(mediationId = MediationId.TEST_MEDIATION)
            adInfo = info
            // Reset before reporting so that a refreshed ad reports its own display instead of
            // being blocked by the previous ad's flag.
            displayReported = false
            listener?.onAdLoaded(info)
            reportDisplayIfDue()
        }, delayMs)
    }

    override fun startAutoRefresh() {
        if (autoRefreshActive.compareAndSet(false, true)) handler.postDelayed(refresh, REFRESH_INTERVAL_MS)
    }

    override fun stopAutoRefresh() {
        if (autoRefreshActive.compareAndSet(true, false)) handler.removeCallbacks(refresh)
    }

    override fun isAutoRefreshActive(): Boolean = autoRefreshActive.get()

    private fun reportDisplayIfDue() {
        val info = adInfo ?: return
        // Both the load task and the attach listener call this method. The flag makes whichever of
        // them comes second do nothing, and a detached view waits for the attach.
        if (displayReported || !bannerView.isAttachedToWindow) return
        displayReported = true
        if (config.shouldFailShowWithFallback()) {
            listener?.onAdDisplayFailed(AdError.AdPresentationFailed("Test mediation configured to fail banner show"), info)
            return
        }
        listener?.onAdDisplayed(info)
        listener?.onAdRevenuePaid(info)
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 30_000L
    }
}
