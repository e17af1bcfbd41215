package adsmanager.core.utils

import adsmanager.core.api.LogLevel
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Records [throwable] as a non-fatal report. A failure inside Crashlytics is logged and never
 * reaches the caller.
 */
fun FirebaseCrashlytics.safeFatalError(throwable: Throwable) {
    try {
        recordException(throwable)
    } catch (e: Throwable) {
        WildLogger.log("Could not report to Crashlytics: ${e.message}", LogLevel.WARNING)
    }
}
