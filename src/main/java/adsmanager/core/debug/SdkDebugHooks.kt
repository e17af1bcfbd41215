package adsmanager.core.debug

import adsmanager.core.api.AdError

/**
 * Switches the debug overlay flips to make the next initialization fail on purpose (a forced config
 * error still falls back to a config cached on disk, and then starts degraded). Read on every
 * attempt, so a change takes effect at the next one.
 */
internal object SdkDebugHooks {
    /** Makes every config fetch from the network fail (see SdkSubsystems). */
    @Volatile
    var forceConfigError: Boolean = false

    /** Makes mediation initialization fail (see [maybeThrowForcedMediationError]). */
    @Volatile
    var forceMediationError: Boolean = false

    @Throws(AdError.FailedToInitializeMediation::class)
    fun maybeThrowForcedMediationError() {
        if (forceMediationError) {
            throw AdError.FailedToInitializeMediation("Mediation error forced from the debug overlay")
        }
    }
}
