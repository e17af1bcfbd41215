package adsmanager.core.mediation.wildMediation

import adsmanager.core.configuration.WildAdUnitConfig

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A simulated network ad of the test mediation. It loads after the unit's load delay and, when
 * shown, covers the activity with a full-screen view until its close button is tapped. Loading and
 * showing follow the unit's fail switches. Callbacks run on the main thread.
 */
open class WildFullScreenAd internal constructor(
    val config: WildAdUnitConfig,
    private val rewarded: Boolean,
) {
    interface Listener {
        fun onLoaded() {}
        fun onLoadFailed(message: String) {}
        fun onShown() {}
        fun onShowFailed(message: String) {}
        fun onClicked() {}
        fun onRewarded() {}
        fun onClosed() {}
    }

    @Volatile
    var isLoaded = false
        private set

    private val kind: String get() = if (rewarded) "rewarded" else "interstitial"

    fun load(context: Context, listener: Listener) {
        val delayMs = if (config.shouldDelayLoadWithFallback()) config.loadDelayMsWithFallback() else 0L
        Handler(context.mainLooper).postDelayed({
            isLoaded = !config.shouldFailLoadWithFallback()
            if (isLoaded) listener.onLoaded() else listener.onLoadFailed("Test mediation configured to fail $kind load")
        }, delayMs)
    }

    /** A rewarded ad grants its reward when it is closed, just before the close is reported. */
    fun show(activity: Activity, listener: Listener) {
        val handler = Handler(activity.mainLooper)
        if (!isLoaded) {
            handler.post { listener.onShowFailed("No $kind ad is loaded") }
            return
        }
        isLoaded = false
        val delayMs = if (config.shouldDelayShowWithFallback()) config.showDelayMsWithFallback() else 0L
        handler.postDelayed({
            if (config.shouldFailShowWithFallback()) {
                listener.onShowFailed("Test mediation configured to fail $kind show")
            } else {
                activity.addContentView(
                    buildView(activity, listener),
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
                listener.onShown()
            }
        }, delayMs)
    }

    private fun buildView(activity: Activity, listener: Listener): View {
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            // Above the banner (elevation 1000) and taking every touch meant for the game.
            elevation = 2000f
            isClickable = true
        }
        root.addView(
            TextView(activity).apply {
                text = "Test $kind ad\n${config.networkNameWithFallback()} · ${config.adUnitId}"
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setOnClickListener { listener.onClicked() }
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        root.addView(
            Button(activity).apply {
                text = "✕"
                contentDescription = CLOSE_DESCRIPTION
                setOnClickListener {
                    setOnClickListener(null)
                    (root.parent as? ViewGroup)?.removeView(root)
                    if (rewarded) listener.onRewarded()
                    listener.onClosed()
                }
            },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ),
        )
        return root
    }

    companion object {
        /** The close button's content description, to find it. */
        const val CLOSE_DESCRIPTION = "Close test ad"
    }
}

class WildInterstitialAd(config: WildAdUnitConfig) : WildFullScreenAd(config, rewarded = false)

class WildRewardedAd(config: WildAdUnitConfig) : WildFullScreenAd(config, rewarded = true)
