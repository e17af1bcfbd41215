package adsmanager.core.mediation

import adsmanager.core.api.AdType
import adsmanager.core.mediation.strategies.AdStrategy

/**
 * The last full-screen impression of this process, and the time the app has spent in the
 * foreground since. The app counts as in the foreground until [onBackground] is called.
 */
object ImpressionSessionTracker {
    @Volatile
    var lastImpressionTimestamp: Long? = null
        private set

    @Volatile
    var lastImpressionAdType: AdType? = null
        private set

    @Volatile
    var lastImpressionStrategy: AdStrategy? = null
        private set

    /** Foreground time accumulated before the current foreground stretch. */
    private var foregroundMsBefore = 0L

    /** Start of the current foreground stretch, or null while in the background. */
    private var foregroundSince: Long? = System.currentTimeMillis()

    /** Total foreground time when the last impression was recorded. */
    private var foregroundMsAtLastImpression = 0L

    @Synchronized
    fun recordImpression(timestamp: Long, adType: AdType, strategy: AdStrategy) {
        lastImpressionTimestamp = timestamp
        lastImpressionAdType = adType
        lastImpressionStrategy = strategy
        foregroundMsAtLastImpression = foregroundMs(timestamp)
    }

    /** Foreground milliseconds since the last impression, or null before the first one. */
    @Synchronized
    fun inAppMillisecondsSinceLastImpression(): Long? {
        lastImpressionTimestamp ?: return null
        return foregroundMs(System.currentTimeMillis()) - foregroundMsAtLastImpression
    }

    @Synchronized
    fun onForeground(now: Long = System.currentTimeMillis()) {
        if (foregroundSince == null) foregroundSince = now
    }

    @Synchronized
    fun onBackground(now: Long = System.currentTimeMillis()) {
        foregroundSince?.let { foregroundMsBefore += now - it }
        foregroundSince = null
    }

    private fun foregroundMs(now: Long): Long =
        foregroundMsBefore + (foregroundSince?.let { now - it } ?: 0L)
}
