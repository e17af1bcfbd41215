// Stand-in for the host platform SDK that adsmanager.core.api.PlatformWrapperBuilder reflects
// into (the real one is outside this project). Each instance is one app session: session count,
// activation date and first-install id live in SharedPreferences, and analytics events go to
// the log and to a small in-memory sink that tests can read.
package standin.platform

import adsmanager.core.api.IPlatformWrapper
import android.content.Context
import android.util.Log
import java.util.UUID

class HostPlatform(context: Context) : IPlatformWrapper {

    /** One analytics event as it was sent. */
    data class SentEvent(val name: String, val params: Map<String, String>)

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val sessionCount: Int
    private val activateDate: Long
    private val firstInstallId: String

    init {
        // Built once per session, so building counts the session. The first session also sets
        // the activation date and the first-install id, which never change afterwards.
        sessionCount = prefs.getInt(KEY_SESSIONS, 0) + 1
        val editor = prefs.edit().putInt(KEY_SESSIONS, sessionCount)
        activateDate = prefs.getLong(KEY_ACTIVATED, 0L).takeIf { it > 0L }
            ?: System.currentTimeMillis().also { editor.putLong(KEY_ACTIVATED, it) }
        firstInstallId = prefs.getString(KEY_FIU, null)
            ?: UUID.randomUUID().toString().also { editor.putString(KEY_FIU, it) }
        editor.apply()
    }

    override val isFirstSession: Boolean
        get() = sessionCount == 1

    override fun getSessionCount(): Int = sessionCount

    /** Milliseconds since the epoch at the first session. */
    override fun getActivateDateTimestamp(): Long = activateDate

    override fun getFirstInstallId(): String = firstInstallId

    override fun sendAnalyticsEvent(name: String, params: Map<String, String>) {
        val event = SentEvent(name, params.toMap())
        Log.i(TAG, "event $name $params")
        synchronized(sink) {
            sink.addLast(event)
            while (sink.size > SINK_SIZE) sink.removeFirst()
        }
    }

    companion object {
        private const val TAG = "HostPlatform"
        private const val PREFS = "standin.platform"
        private const val KEY_SESSIONS = "session_count"
        private const val KEY_ACTIVATED = "activate_date"
        private const val KEY_FIU = "first_install_id"
        private const val SINK_SIZE = 200
        private val sink = ArrayDeque<SentEvent>()

        /** The last events sent through any instance, oldest first. */
        fun sentEvents(): List<SentEvent> = synchronized(sink) { sink.toList() }

        fun clearSentEvents() = synchronized(sink) { sink.clear() }
    }
}
