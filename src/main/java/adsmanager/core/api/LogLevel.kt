package adsmanager.core.api

import kotlinx.serialization.Serializable

/** Ordered from the fewest messages to the most: a level also logs every level before it. */
@Serializable
enum class LogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG,
}
