/*
 * Keeps two on/off switches in one private SharedPreferences file. A switch that was never written
 * reads false. The setters use apply(), so a new value can be read back at once while the disk
 * write finishes later.
 */
package adsmanager.core.debug

import android.content.Context

/** Debug switches that survive restarts: whether the floating overlay and the load monitor show. */
internal object DebugPreferences {
    private const val PREFS_NAME = "wildads_debug"
    private const val KEY_FLOATING_OVERLAY = "floating_overlay_enabled"
    private const val KEY_LOAD_MONITOR = "load_monitor_enabled"

    fun isFloatingOverlayEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_FLOATING_OVERLAY, false)

    fun setFloatingOverlayEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_FLOATING_OVERLAY, enabled).apply()

    fun isLoadMonitorEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_LOAD_MONITOR, false)

    fun setLoadMonitorEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_LOAD_MONITOR, enabled).apply()

    /**
     * Going through applicationContext means any Context, such as an activity, opens the same
     * preferences file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
