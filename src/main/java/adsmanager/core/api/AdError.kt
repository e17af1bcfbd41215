package adsmanager.core.api

/**
 * Every error the SDK reports. It is a Throwable, so mediation calls can throw it and callers can
 * declare it with @Throws. [errorCode] is sent as the analytics error_code.
 */
sealed class AdError(
    message: String?,
    val waterfallParams: Map<String, String> = emptyMap()
) : Exception(message) {

    /** The subclass name, for example "DailyLimitReached". */
    fun errorCode(): String = javaClass.simpleName

    class FailedToInitializeSDK(message: String) : AdError(message)
    class FailedToInitializeMediation(message: String) : AdError(message)
    class ConfigNotReady : AdError("Configuration is not ready")
    class IncompatibleConfig : AdError("Not supported by the running configuration")
    class MediationNotInitialized : AdError("Mediation is not initialized")
    class DisabledPlacement : AdError("Placement is disabled")
    class BreaksIntervalRule : AdError("Too little time since the last impression")
    class BreaksPayingUserRule : AdError("Placement is disabled for paying users")
    class BreaksFirstSessionRule : AdError("Placement is disabled on the first session")
    class DailyLimitReached : AdError("Daily impression limit reached")
    class NotEnoughTimeInBackground : AdError("Not enough time in background")
    class MemoryLimitReached : AdError("Not enough free memory")
    class FailedToLoad(message: String?, waterfallParams: Map<String, String> = emptyMap()) :
        AdError(message, waterfallParams)
    class AdPresentationFailed(message: String?) : AdError(message)
    class AdNotReady : AdError("No ad is ready")
    class LoadCanceled : AdError("Load canceled")
    class AlreadyShowingAd : AdError("A full-screen ad is already showing")
}
