package adsmanager.core.analytics

/** One analytics event as it was sent to the platform. */
data class DebugAnalyticsEvent(
    val name: String,
    val params: Map<String, String>,
)

/**
 * Keeps the most recent analytics events in memory for the debug panels. Only the newest
 * [capacity] events are kept.
 */
class DebugAnalyticsEventStore(private val capacity: Int = DEFAULT_CAPACITY) {
    private val events = ArrayDeque<DebugAnalyticsEvent>()

    fun addEvent(event: DebugAnalyticsEvent) {
        // The params are copied, so a caller changing its map later does not change the record.
        val copy = event.copy(params = event.params.toMap())
        synchronized(events) {
            events.addLast(copy)
            while (events.size > capacity) {
                events.removeFirst()
            }
        }
    }

    /** Oldest first. */
    fun getEvents(): List<DebugAnalyticsEvent> = synchronized(events) { events.toList() }

    fun clear() = synchronized(events) { events.clear() }

    companion object {
        const val DEFAULT_CAPACITY = 500

        val shared = DebugAnalyticsEventStore()
    }
}
