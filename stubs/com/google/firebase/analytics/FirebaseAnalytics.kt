// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics and the
// Firebase.analytics extension), which can't be had here: the one shared instance writes each
// event to the log and keeps the most recent ones in memory.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log
import com.google.firebase.Firebase

class FirebaseAnalytics private constructor() {

    /** One logged event; the bundle is a copy of what was given. */
    data class LoggedEvent(val name: String, val params: Bundle)

    private val events = ArrayDeque<LoggedEvent>()

    fun logEvent(name: String, params: Bundle) {
        Log.i(TAG, "logEvent $name $params")
        synchronized(events) {
            events.addLast(LoggedEvent(name, Bundle(params)))
            while (events.size > MAX_KEPT) events.removeFirst()
        }
    }

    /** The most recent events, oldest first. */
    fun loggedEvents(): List<LoggedEvent> = synchronized(events) { events.toList() }

    fun clearLoggedEvents() = synchronized(events) { events.clear() }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private const val MAX_KEPT = 100
        internal val instance = FirebaseAnalytics()
    }
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
