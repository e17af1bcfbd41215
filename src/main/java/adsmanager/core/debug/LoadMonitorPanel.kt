package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.mediation.AdUnitLoadStateSnapshot

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A live panel of the mediation's load state (load behavior, every ad unit's state and the latest
 * timeline entries), attached near the bottom of the manager's activity and refreshed every second.
 * It takes no touches. Shown after initialization while enabled in [DebugPreferences].
 */
internal object LoadMonitorPanel {
    private const val REFRESH_MS = 1_000L
    private const val TIMELINE_LINES = 6

    private var manager: WildlifeAdsManager? = null
    private var panel: TextView? = null
    private val handler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    private val refresh = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    val isShowing: Boolean get() = panel != null

    fun showIfEnabled(adsManager: WildlifeAdsManager) {
        val activity = adsManager.currentDebugActivity()
        if (isShowing || !DebugPreferences.isLoadMonitorEnabled(activity)) return
        handler.post { show(activity, adsManager) }
    }

    /** Shows or hides the panel now and stores the choice. Call on the main thread. */
    fun toggle(adsManager: WildlifeAdsManager) {
        val activity = adsManager.currentDebugActivity()
        DebugPreferences.setLoadMonitorEnabled(activity, !isShowing)
        if (isShowing) hide() else show(activity, adsManager)
    }

    fun hide() {
        handler.removeCallbacks(refresh)
        panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
        panel = null
        manager = null
    }

    private fun show(activity: Activity, adsManager: WildlifeAdsManager) {
        if (isShowing) return
        val density = activity.resources.displayMetrics.density
        val view = TextView(activity).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#B3000000"))
            textSize = 10f
            typeface = Typeface.MONOSPACE
            val padding = (6 * density).toInt()
            setPadding(padding, padding, padding, padding)
            // Above the banner (elevation 1000).
            elevation = 1001f
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ).apply { bottomMargin = (60 * density).toInt() }
        // An activity that is finishing or destroyed cannot take the view; nothing is kept then.
        runCatching { activity.addContentView(view, params) }.onFailure { return }
        manager = adsManager
        panel = view
        handler.post(refresh)
    }

    private fun render() {
        val manager = manager ?: return
        panel?.text = buildString {
            appendLine("${manager.getMediationLabel()} · ${manager.getLoadBehavior()}")
            manager.getLoadStateSnapshots().forEach { appendLine(describe(it)) }
            manager.getLoadTimeline().takeLast(TIMELINE_LINES).forEach {
                appendLine("${timeFormat.format(Date(it.timestamp))} ${it.adType.stringValue} ${it.adUnitId} ${it.event} ${it.detail ?: ""}")
            }
        }.trimEnd()
    }

    fun describe(snapshot: AdUnitLoadStateSnapshot): String = with(snapshot) {
        val state = when {
            isReady -> "ready $revenue"
            isLoading -> "loading"
            else -> "idle"
        }
        "${adType.stringValue} $adUnitId: $state, retries $retryCount${lastError?.let { ", last error: $it" } ?: ""}"
    }
}
