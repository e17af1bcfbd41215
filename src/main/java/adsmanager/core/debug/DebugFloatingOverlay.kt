/*
 * Shows a draggable debug panel inside the current activity's own content view. toggle and
 * showIfEnabled take the activity from the manager and store an enabled flag through
 * DebugPreferences, show stacks a logo button above a hidden, height-capped scrolling panel and
 * adds that stack to the activity, and hide detaches it. manager, rootView and stateText are
 * shared state: show sets them and hide clears all three together, and isShowing depends on
 * rootView alone. While the overlay is shown, a main-looper Runnable re-renders the manager's
 * debug snapshot every 500 ms. Panel buttons reach the manager through the nullable field, so they
 * do nothing once it is cleared.
 */
package adsmanager.core.debug

import adsmanager.core.R
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.configuration.ConfigParams
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.UUID

/**
 * In-process floating debug overlay. Attaches a small container view directly
 * to the current activity's content view, so no SYSTEM_ALERT_WINDOW / overlay
 * permission is needed. It is therefore only ever visible inside the host app's
 * own activities; nothing is drawn outside the app window.
 */
internal object DebugFloatingOverlay {

    /** Manager the overlay acts on while it is shown. */
    private var manager: WildlifeAdsManager? = null

    /** The container view we attach/detach (parent of the toggle button + panel). */
    private var rootView: View? = null

    /** Live-updating state text block inside the panel. */
    private var stateText: TextView? = null

    /**
     * Bound to the main looper, so the refresh loop and the deferred show in showIfEnabled both
     * run on the UI thread that owns the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run re-posts itself, so the single post in show starts a loop that repeats every 500 ms
     * until hide removes it with removeCallbacks.
     */
    private val refresh = object : Runnable {
        override fun run() {
            renderState()
            handler.postDelayed(this, 500L)
        }
    }

    /**
     * Becomes true as soon as show assigns rootView, before addContentView, and goes back to false
     * if attaching fails.
     */
    val isShowing: Boolean get() = rootView != null

    /**
     * The flag is stored before acting, so a later showIfEnabled on another activity follows this
     * choice; the panel's close button also routes here, so closing stores false.
     */
    fun toggle(adsManager: WildlifeAdsManager) {
        val activity = adsManager.currentDebugActivity()
        if (isShowing) {
            DebugPreferences.setFloatingOverlayEnabled(activity, false)
            hide()
        } else {
            DebugPreferences.setFloatingOverlayEnabled(activity, true)
            show(activity, adsManager)
        }
    }

    /** Re-show the overlay for a newly-resumed activity if it was enabled. */
    fun showIfEnabled(adsManager: WildlifeAdsManager) {
        // show is posted rather than called, so it runs after the current main-thread message;
        // show repeats the isShowing check because two posts can be queued before either runs.
        val activity = adsManager.currentDebugActivity()
        if (isShowing) return
        if (DebugPreferences.isFloatingOverlayEnabled(activity)) {
            handler.post { show(activity, adsManager) }
        }
    }

    /** Remove the overlay from its host activity. */
    fun hide() {
        // Stopping the loop first means no render is scheduled against the cleared fields; when
        // nothing is attached, the parent cast yields null and nothing is removed.
        handler.removeCallbacks(refresh)
        rootView?.let { root ->
            (root.parent as? ViewGroup)?.removeView(root)
        }
        rootView = null
        stateText = null
        manager = null
    }

    private fun show(activity: Activity, adsManager: WildlifeAdsManager) {
        if (isShowing) return
        manager = adsManager
        val topMarginPx = dp(activity, 80)
        // Cap the panel height to the screen space left below the toggle button.
        val panel = buildPanel(activity) {
            val heightBelowTopMargin = activity.resources.displayMetrics.heightPixels - topMarginPx
            val usable = heightBelowTopMargin - dp(activity, 52) - dp(activity, 16)
            usable.coerceAtLeast(dp(activity, 200))
        }
        val toggle = buildToggleButton(activity) {
            // Tapping the logo only flips the panel between VISIBLE and GONE; the panel starts
            // GONE, so the first tap opens it.
            panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Compact WildAds logo to toggle the panel, pinned to the top-left.
        // Vertical stack: logo on top, panel below. Topmost elevation so it
        // stays on top of the activity content.
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            elevation = dp(activity, 30).toFloat()
            addView(toggle)
            addView(panel)
        }
        // Dragging the logo moves the whole container (logo + panel together).
        makeDraggable(toggle, container)

        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            leftMargin = dp(activity, 8)
            topMargin = topMarginPx
        }

        // Set before attaching so the overlay counts as showing from this point; the failure
        // branch below undoes it.
        rootView = container
        runCatching {
            activity.addContentView(container, params)
        }.onFailure {
            // Activity no longer attachable (finishing/destroyed) — don't keep a stale reference.
            rootView = null
            return
        }
        // Rendering once here fills the text at once instead of after the first 500 ms tick.
        renderState()
        handler.post(refresh)
    }

    private fun buildToggleButton(context: Context, onClick: () -> Unit): View {
        val size = dp(context, 52)
        return ImageView(context).apply {
            setImageResource(R.drawable.wild_ads_logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // ARGB hex, so the CC prefix makes the logo background partly transparent.
            setBackgroundColor(Color.parseColor("#CC1565C0"))
            setPadding(dp(context, 6), dp(context, 6), dp(context, 6), dp(context, 6))
            layoutParams = LinearLayout.LayoutParams(size, size)
            contentDescription = "WildAds debug overlay"
            setOnClickListener { onClick() }
        }
    }

    /**
     * Besides returning the panel, this assigns stateText, which renderState writes into.
     */
    private fun buildPanel(context: Context, maxHeightPx: () -> Int): View {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        // Explicit close button at the top-right corner to dismiss the overlay.
        column.addView(
            Button(context).apply {
                text = "✕"
                isAllCaps = false
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#B71C1C"))
                textSize = 12f
                minWidth = 0
                minimumWidth = 0
                setPadding(dp(context, 10), dp(context, 2), dp(context, 10), dp(context, 2))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { gravity = Gravity.END }
                // Goes through toggle with the current manager, so closing both stores the
                // disabled flag and hides.
                setOnClickListener { manager?.let { toggle(it) } }
            },
        )

        stateText = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 11f
            typeface = Typeface.MONOSPACE
            layoutParams = fillWidth()
        }
        column.addView(stateText)

        // playerId update field + Update button.
        val playerIdInput = EditText(context).apply {
            hint = "new playerId (UUID)"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            textSize = 11f
            layoutParams = fillWidth()
        }
        column.addView(playerIdInput)
        // The trimmed input is sent only if UUID.fromString accepts it; the string itself is
        // passed on, not the parsed UUID, and a rejected value only sets an error on the field.
        column.addView(actionButton(context, "Update playerId") {
            val value = playerIdInput.text.toString().trim()
            runCatching { UUID.fromString(value) }.onSuccess {
                manager?.updatePlayerId(value)
            }.onFailure {
                playerIdInput.error = "invalid UUID"
            }
        })
        // Writes the generated value into the field as well, so it stays visible after being
        // applied.
        column.addView(actionButton(context, "Random playerId") {
            val random = UUID.randomUUID().toString()
            playerIdInput.setText(random)
            manager?.updatePlayerId(random)
        })

        column.addView(actionButton(context, "Toggle force config error") {
            // Each tap flips the flag; the mediation flag is the one consulted before
            // DebugMediationController.initialize delegates.
            SdkDebugHooks.forceConfigError = !SdkDebugHooks.forceConfigError
        })
        column.addView(actionButton(context, "Toggle force mediation error") {
            SdkDebugHooks.forceMediationError = !SdkDebugHooks.forceMediationError
        })
        column.addView(actionButton(context, "Force degraded") {
            manager?.debugForceDegraded()
        })
        column.addView(actionButton(context, "Trigger recovery now") {
            manager?.debugTriggerRecovery()
        })

        // Key=value config override entries.
        column.addView(sectionLabel(context, "Config params (override)"))
        // Insertion order follows ALLOWED_KEYS, so fields appear and are read in that order, one
        // field per key.
        val keyFields = linkedMapOf<String, EditText>()
        for (key in ConfigParams.ALLOWED_KEYS) {
            val field = EditText(context).apply {
                hint = key
                setTextColor(Color.WHITE)
                setHintTextColor(Color.GRAY)
                textSize = 11f
                layoutParams = fillWidth()
            }
            keyFields[key] = field
            column.addView(field)
        }
        column.addView(actionButton(context, "Apply config params") {
            // Blank fields are dropped and non-blank values pass untrimmed. Example: with three
            // keys and only one holding "5", a one-entry map is sent; if all are blank, no call is
            // made.
            val params = keyFields.mapValues { it.value.text.toString() }
                .filter { it.value.isNotBlank() }
            if (params.isNotEmpty()) {
                manager?.setConfigParams(params)
            }
        })

        column.addView(actionButton(context, "Set user consent TRUE") { manager?.setUserConsent(true) })
        column.addView(actionButton(context, "Set user consent FALSE") { manager?.setUserConsent(false) })
        column.addView(actionButton(context, "Clear user consent") {
            manager?.debugClearUserConsent()
        })

        // Scrollable + height-capped: the full diagnostics list is taller than
        // the screen, so it scrolls instead of pushing the close button off.
        return object : ScrollView(context) {
            // Replacing the height spec with AT_MOST of the cap lets the panel wrap short content
            // but never grow past the cap, after which it scrolls.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                super.onMeasure(
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(maxHeightPx(), View.MeasureSpec.AT_MOST),
                )
            }
        }.apply {
            visibility = View.GONE
            setBackgroundColor(Color.parseColor("#EE000000"))
            isVerticalScrollBarEnabled = true
            layoutParams = LinearLayout.LayoutParams(dp(context, 300), ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(column)
        }
    }

    private fun actionButton(context: Context, text: String, onClick: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            isAllCaps = false
            textSize = 12f
            layoutParams = fillWidth()
            setOnClickListener { onClick() }
        }

    private fun sectionLabel(context: Context, text: String): TextView =
        TextView(context).apply {
            this.text = text
            setTextColor(Color.LTGRAY)
            textSize = 11f
            setPadding(0, dp(context, 8), 0, dp(context, 2))
            layoutParams = fillWidth()
        }

    private fun fillWidth(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    private fun renderState() {
        // With no manager, for example after hide, the method returns before touching stateText.
        val state = manager?.debugSnapshot() ?: return
        val sb = StringBuilder()
        sb.appendLine("initialized:    ${state.initialized}")
        sb.appendLine("initializing:   ${state.initializing}")
        sb.appendLine("configSource:   ${state.configSource}${if (state.degraded) "  ⚠ DEGRADED" else ""}")
        sb.appendLine("showingAd:      ${state.showingFullScreenAd}")
        sb.appendLine("mediation:      ${state.mediation}")
        sb.appendLine("interReady:     ${state.interstitialReady}   rwdReady: ${state.rewardedReady}")
        sb.appendLine("playerId:       ${state.playerId}")
        // A null consent is shown as the word "unset".
        sb.appendLine("userConsent:    ${state.userConsent ?: "unset"}")
        sb.append("forceCfgErr: ${state.forceConfigError}  forceMedErr: ${state.forceMediationError}")
        stateText?.text = sb.toString()
    }

    /**
     * Separates a tap on the handle from a drag: the drag moves the container by translation, and
     * a tap is replayed as a click on UP.
     */
    private fun makeDraggable(handle: View, container: View) {
        var startTranslationX = 0f
        var startTranslationY = 0f
        var downRawX = 0f
        var downRawY = 0f
        var dragged = false
        handle.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTranslationX = container.translationX
                    startTranslationY = container.translationY
                    downRawX = event.rawX
                    downRawY = event.rawY
                    dragged = false
                    // Returning false lets the view's own touch handling see the down; MOVE and UP
                    // are consumed below, so the click listener runs only through the performClick
                    // call.
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - downRawX
                    val deltaY = event.rawY - downRawY
                    // The 12 threshold is in raw pixels, not dp. Movement under it still shifts
                    // the container, so a 5 px wiggle moves it 5 px and still counts as a tap.
                    if (kotlin.math.abs(deltaX) > 12f || kotlin.math.abs(deltaY) > 12f) dragged = true
                    // The start translations were captured at down, so separate drags add up
                    // instead of snapping back to the layout position.
                    container.translationX = startTranslationX + deltaX
                    container.translationY = startTranslationY + deltaY
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A gesture that ever passed the threshold is treated as a drag, even if it
                    // ends where it started.
                    if (!dragged) v.performClick()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Truncates toward zero. Example: 52 dp at density 2.625 is 136.5, stored as 136 px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
