// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics), which
// can't be had here: the one shared instance writes each reported exception to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    /** Writes [throwable] to the log as a non-fatal report. */
    fun recordException(throwable: Throwable) {
        Log.w(TAG, "Non-fatal reported: $throwable", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
