/*
 * A debug screen built entirely in code: a scrolling column of four buttons, a config-result line
 * and a monospace state dump. The manager is passed through a static field, because an Intent
 * cannot carry it, and the screen finishes at once when that field is empty. Each toggle button
 * changes the overlay or the load monitor and then calls render, so the dump shows the new
 * preference. The config fetch runs in a main-thread scope that onDestroy cancels.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdType

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The SDK's debug screen, built in code. It shows what the WildlifeAdsManagerDebug extensions
 * report about the running SDK, fetches a fresh config on demand, and switches the floating
 * overlay and the load monitor (remembered in [DebugPreferences], so they also show after the next
 * initialization). Open it with [showDebugOverlay].
 */
class DebugActivity : Activity() {
    /**
     * The Main dispatcher lets the fetch result set TextView text directly, and a SupervisorJob
     * keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Both views are set in onCreate before the first render; when onCreate finishes early, render
     * is never called.
     */
    private lateinit var configResult: TextView
    private lateinit var state: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing to show when the process was restarted without a manager.
        val manager = shownManager ?: return finish()
        configResult = TextView(this)
        state = TextView(this).apply { typeface = Typeface.MONOSPACE }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp converted to pixels, so a density of 2.0 gives 32 px of padding on each side.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(button("Refresh") { render(manager) })
            addView(button("Toggle floating overlay") {
                DebugFloatingOverlay.toggle(manager)
                render(manager)
            })
            addView(button("Toggle load monitor") {
                // LoadMonitorPanel.toggle stores the new choice in DebugPreferences, so the render
                // that follows prints the updated "load monitor" line.
                LoadMonitorPanel.toggle(manager)
                render(manager)
            })
            addView(button("Fetch fresh config") { fetchConfig(manager) })
            addView(configResult)
            addView(state)
        }
        // A ScrollView, because the placement list and the timeline can be taller than the screen.
        setContentView(ScrollView(this).apply { addView(column) })
        render(manager)
    }

    override fun onDestroy() {
        // Cancelling the scope first stops a pending fetch from writing into this screen's views
        // after they are gone.
        scope.cancel()
        super.onDestroy()
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun fetchConfig(manager: WildlifeAdsManager) {
        // The placeholder is set right away and replaced when the launched fetch succeeds or
        // fails.
        configResult.text = "Fetching config…"
        scope.launch {
            // Any exception from the fetch becomes a "Config fetch failed" line instead of leaving
            // the scope.
            configResult.text = runCatching { manager.refreshConfigFromManager() }.fold(
                { "Fetched config: mediation ${it.mediation}, autoCacheAds ${it.autoCacheAds}" },
                { "Config fetch failed: ${it.message}" },
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun render(manager: WildlifeAdsManager) {
        // A 24-hour pattern, so an entry at 2:05:09 pm shows as 14:05:09.
        val time = SimpleDateFormat("HH:mm:ss", Locale.US)
        state.text = buildString {
            appendLine("== Mediation")
            appendLine("mediation: ${manager.getMediationLabel()}")
            appendLine("load behavior: ${manager.getLoadBehavior()}")
            appendLine("floating overlay: ${DebugPreferences.isFloatingOverlayEnabled(this@DebugActivity)}")
            appendLine("load monitor: ${DebugPreferences.isLoadMonitorEnabled(this@DebugActivity)}")

            appendLine("== Placements")
            manager.getAllPlacementStates().forEach {
                // With the daily cap disabled, the line reads "today 3 / no limit" instead of
                // showing the configured maximum.
                val limit = if (it.maxImpressionsPerDayEnabled) it.maxImpressionsPerDay.toString() else "no limit"
                appendLine("${it.adType.stringValue} ${it.id}: enabled ${it.enabled}, today ${it.dailyImpressionCount} / $limit")
            }

            appendLine("== Bid floor")
            val bidFloor = manager.getBidFloorDebugSnapshot()
            // A missing bid floor snapshot prints a single dash.
            if (bidFloor == null) {
                appendLine("—")
            } else {
                appendLine("enabled ${bidFloor.enabled}, ${bidFloor.algorithm}, base ${bidFloor.baseEcpmCalculation}, region ${bidFloor.region ?: "—"}")
                bidFloor.perAdType.forEach { (adType, values) -> appendLine("${adType.stringValue}: $values") }
            }

            appendLine("== Load state")
            manager.getLoadStateSnapshots().forEach { appendLine(LoadMonitorPanel.describe(it)) }

            appendLine("== Ad units")
            // Only interstitial and rewarded units are listed here, and each is paired with its
            // loaded ad, or "no ad" when none is held.
            listOf(
                AdType.INTERSTITIAL to manager.getInterstitialAdUnitIds(),
                AdType.REWARDED to manager.getRewardedAdUnitIds(),
            ).forEach { (adType, unitIds) ->
                unitIds.forEach { appendLine("${adType.stringValue} $it: ${manager.getWildAdInfoForAd(it, adType) ?: "no ad"}") }
            }

            appendLine("== Load timeline (newest first)")
            // asReversed prints the timeline's last entry first, and a null detail prints as
            // nothing.
            manager.getLoadTimeline().asReversed().forEach {
                appendLine("${time.format(Date(it.timestamp))} ${it.adType.stringValue} ${it.adUnitId} ${it.event} ${it.detail ?: ""}")
            }
        }
    }

    companion object {
        /** An Intent cannot carry the manager, so the screen reads it from here. */
        @Volatile
        private var shownManager: WildlifeAdsManager? = null

        fun showDebugOverlay(activity: Activity, manager: WildlifeAdsManager) {
            // The manager is stored before the activity starts so that onCreate finds it, and a
            // later call replaces it for the next opening.
            shownManager = manager
            activity.startActivity(Intent(activity, DebugActivity::class.java))
        }
    }
}
