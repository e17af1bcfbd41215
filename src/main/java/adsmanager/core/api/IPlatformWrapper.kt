package adsmanager.core.api

/** The host platform SDK: session data for the config request, and the analytics sink. */
interface IPlatformWrapper {
    val isFirstSession: Boolean
    fun getSessionCount(): Int
    fun getActivateDateTimestamp(): Long
    fun getFirstInstallId(): String
    fun sendAnalyticsEvent(name: String, params: Map<String, String>)
}
