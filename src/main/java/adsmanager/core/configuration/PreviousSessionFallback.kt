package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/** Which previous-session eCPM the DEFAULT base eCPM falls back to, if any. */
@Serializable
enum class PreviousSessionFallback {
    NONE,
    LAST_IMPRESSION,
    LAST_CACHED,
    LAST_IMPRESSION_ANY_TYPE,
}
