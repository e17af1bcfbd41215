package adsmanager.core.internal.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the user's ad consent and persists it across launches. Before [initialize], the value is
 * kept in memory only.
 */
object ConsentManager {
    private const val PREFS_NAME = "WildAds_Consent"
    private const val KEY_USER_CONSENT = "user_consent"

    @Volatile
    private var prefs: SharedPreferences? = null

    /** Null while the user has never been asked (or after [clear]). */
    @Volatile
    private var userConsent: Boolean? = null

    @Synchronized
    fun initialize(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        if (preferences.contains(KEY_USER_CONSENT)) {
            userConsent = preferences.getBoolean(KEY_USER_CONSENT, false)
        } else {
            // A value set before initialization is kept and persisted now.
            userConsent?.let { preferences.edit().putBoolean(KEY_USER_CONSENT, it).apply() }
        }
    }

    /**
     * Stores [hasConsent] and returns whether the stored value changed. Setting a value for the
     * first time counts as a change.
     */
    @Synchronized
    fun setUserConsent(hasConsent: Boolean): Boolean {
        val changed = userConsent != hasConsent
        userConsent = hasConsent
        prefs?.edit()?.putBoolean(KEY_USER_CONSENT, hasConsent)?.apply()
        return changed
    }

    fun getUserConsent(): Boolean? = userConsent

    /** Forgets the stored consent, so it reads as unset again. */
    @Synchronized
    fun clear() {
        userConsent = null
        prefs?.edit()?.remove(KEY_USER_CONSENT)?.apply()
    }
}
