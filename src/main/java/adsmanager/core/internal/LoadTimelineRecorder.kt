package adsmanager.core.internal

import adsmanager.core.api.AdType

/**
 * Records the ad-load events of a session for diagnostics (the debug load monitor). Only the
 * newest [capacity] entries are kept.
 */
class LoadTimelineRecorder(private val capacity: Int = DEFAULT_CAPACITY) {

    /**
     * One load event, for example "request", "success" or "fail", with an optional detail such
     * as the error message or the revenue.
     */
    data class Entry(
        val timestamp: Long,
        val adType: AdType,
        val adUnitId: String,
        val event: String,
        val detail: String? = null,
    )

    private val entries = ArrayDeque<Entry>()

    fun record(
        adType: AdType,
        adUnitId: String,
        event: String,
        detail: String? = null,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        synchronized(entries) {
            entries.addLast(Entry(timestamp, adType, adUnitId, event, detail))
            while (entries.size > capacity) {
                entries.removeFirst()
            }
        }
    }

    /** Oldest first. */
    fun getEntries(): List<Entry> = synchronized(entries) { entries.toList() }

    fun clear() = synchronized(entries) { entries.clear() }

    companion object {
        const val DEFAULT_CAPACITY = 300
    }
}
