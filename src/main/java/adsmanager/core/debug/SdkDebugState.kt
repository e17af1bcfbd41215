package adsmanager.core.debug

import adsmanager.core.configuration.ConfigSource

/** What the debug overlay shows of the running SDK, taken at one moment. */
internal data class SdkDebugState(
    val initialized: Boolean,
    val initializing: Boolean,
    val configSource: ConfigSource,
    val degraded: Boolean,
    val showingFullScreenAd: Boolean,
    val playerId: String?,
    val mediation: String,
    val interstitialReady: Boolean,
    val rewardedReady: Boolean,
    val forceConfigError: Boolean,
    val forceMediationError: Boolean,
    /** Null while the user has not answered. */
    val userConsent: Boolean?,
)
