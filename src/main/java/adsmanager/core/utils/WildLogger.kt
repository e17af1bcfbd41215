package adsmanager.core.utils

import adsmanager.core.api.LogLevel
import android.util.Log

/**
 * The SDK's log. A message is written when its level is at or before the current level in
 * [LogLevel]'s order, so DEBUG writes everything and ERROR only errors.
 */
object WildLogger {
    private const val TAG = "WildAds"

    @Volatile
    private var logLevel: LogLevel = LogLevel.ERROR

    /** Set from WildAdsConfig.logLevel whenever a configuration is applied. */
    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun log(message: String, level: LogLevel) {
        if (level.ordinal > logLevel.ordinal) return
        when (level) {
            LogLevel.ERROR -> Log.e(TAG, message)
            LogLevel.WARNING -> Log.w(TAG, message)
            LogLevel.INFO -> Log.i(TAG, message)
            LogLevel.DEBUG -> Log.d(TAG, message)
        }
    }
}
