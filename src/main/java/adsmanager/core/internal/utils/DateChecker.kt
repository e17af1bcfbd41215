package adsmanager.core.internal.utils

import android.content.Context
import android.content.SharedPreferences
import java.time.Clock
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Tells when a new local day has begun, for the daily impression limits. The last day seen is
 * persisted, so a day change is also noticed across launches. Before [initialize], it is kept in
 * memory only.
 */
object DateChecker {
    private const val PREFS_NAME = "WildAds_DateChecker"
    private const val KEY_LAST_DAY = "last_day"

    @Volatile
    private var prefs: SharedPreferences? = null

    /** Epoch day of the last day seen, or null when no day was ever seen. */
    private var lastDay: Long? = null

    /** The time source; tests may replace it. */
    @Volatile
    internal var clock: Clock = Clock.systemDefaultZone()

    @Synchronized
    fun initialize(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        if (preferences.contains(KEY_LAST_DAY)) {
            lastDay = preferences.getLong(KEY_LAST_DAY, 0L)
        } else {
            lastDay?.let { preferences.edit().putLong(KEY_LAST_DAY, it).apply() }
        }
    }

    /**
     * True once for each new day: the first call on a day other than the last day seen records
     * the day and returns true; later calls that day return false. The very first call ever also
     * returns true, since no earlier day is known.
     */
    @Synchronized
    fun checkIsNewDay(): Boolean {
        val today = LocalDate.now(clock).toEpochDay()
        if (lastDay == today) return false
        lastDay = today
        prefs?.edit()?.putLong(KEY_LAST_DAY, today)?.apply()
        return true
    }

    /** Seconds from now to the next local midnight. */
    fun getSecondsUntilNewDay(): Int {
        val now = ZonedDateTime.now(clock)
        val midnight = now.toLocalDate().plusDays(1).atStartOfDay(now.zone)
        return ChronoUnit.SECONDS.between(now, midnight).toInt()
    }
}
