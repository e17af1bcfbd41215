package adsmanager.core.internal

import adsmanager.core.api.AdType
import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

/** Keeps the impression eCPM history of each ad type for the player-value floor. */
interface EcpmUserFloorStore {
    /** Oldest first; empty when nothing was saved. */
    fun load(adType: AdType): List<Double>
    fun save(adType: AdType, history: List<Double>)
}

/**
 * Keeps the last eCPMs of a session so the next session can fall back on them. The load methods
 * return the previous session's values.
 */
interface LastSessionEcpmStore {
    fun saveCached(adType: AdType, ecpm: Double)
    fun saveShown(adType: AdType, ecpm: Double)
    fun saveShownAnyType(ecpm: Double)
    fun loadShown(adType: AdType): Double?
    fun loadCached(adType: AdType): Double?
    fun loadShownAnyType(): Double?
}

/** Holds the history in process memory only. */
class InMemoryEcpmUserFloorStore : EcpmUserFloorStore {
    private val histories = ConcurrentHashMap<AdType, List<Double>>()

    override fun load(adType: AdType): List<Double> = histories[adType] ?: emptyList()

    override fun save(adType: AdType, history: List<Double>) {
        histories[adType] = history.toList()
    }
}

/**
 * Holds the values in process memory only. With no earlier process to read from, a load returns
 * the last value saved to this instance (null before any save).
 */
class InMemoryLastSessionEcpmStore : LastSessionEcpmStore {
    private val shown = ConcurrentHashMap<AdType, Double>()
    private val cached = ConcurrentHashMap<AdType, Double>()
    @Volatile
    private var shownAnyType: Double? = null

    override fun saveCached(adType: AdType, ecpm: Double) {
        cached[adType] = ecpm
    }

    override fun saveShown(adType: AdType, ecpm: Double) {
        shown[adType] = ecpm
    }

    override fun saveShownAnyType(ecpm: Double) {
        shownAnyType = ecpm
    }

    override fun loadShown(adType: AdType): Double? = shown[adType]

    override fun loadCached(adType: AdType): Double? = cached[adType]

    override fun loadShownAnyType(): Double? = shownAnyType
}

/**
 * Persists each ad type's history in SharedPreferences as a comma-separated list.
 */
class SharedPreferencesEcpmUserFloorStore(context: Context) : EcpmUserFloorStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun load(adType: AdType): List<Double> {
        val stored = prefs.getString(key(adType), null) ?: return emptyList()
        // An unreadable entry is skipped rather than failing the whole history.
        return stored.split(',').mapNotNull { it.toDoubleOrNull() }
    }

    override fun save(adType: AdType, history: List<Double>) {
        prefs.edit().putString(key(adType), history.joinToString(",")).apply()
    }

    private fun key(adType: AdType) = "ecpm_history_${adType.name}"

    private companion object {
        const val PREFS_NAME = "WildAds_EcpmUserFloor"
    }
}

/**
 * Persists the session's last eCPMs in SharedPreferences. The stored values are read once, when
 * the store is built, so the loads keep returning the previous session's values even after this
 * session has saved its own.
 */
class SharedPreferencesLastSessionEcpmStore(context: Context) : LastSessionEcpmStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val previousShown: Map<AdType, Double> = readAll(SHOWN_PREFIX)
    private val previousCached: Map<AdType, Double> = readAll(CACHED_PREFIX)
    private val previousShownAnyType: Double? = read(SHOWN_ANY_TYPE_KEY)

    override fun saveCached(adType: AdType, ecpm: Double) = write(CACHED_PREFIX + adType.name, ecpm)

    override fun saveShown(adType: AdType, ecpm: Double) = write(SHOWN_PREFIX + adType.name, ecpm)

    override fun saveShownAnyType(ecpm: Double) = write(SHOWN_ANY_TYPE_KEY, ecpm)

    override fun loadShown(adType: AdType): Double? = previousShown[adType]

    override fun loadCached(adType: AdType): Double? = previousCached[adType]

    override fun loadShownAnyType(): Double? = previousShownAnyType

    private fun readAll(prefix: String): Map<AdType, Double> =
        AdType.entries.mapNotNull { adType -> read(prefix + adType.name)?.let { adType to it } }.toMap()

    // Doubles are stored by their bits, so no precision is lost.
    private fun read(key: String): Double? =
        if (prefs.contains(key)) java.lang.Double.longBitsToDouble(prefs.getLong(key, 0L)) else null

    private fun write(key: String, value: Double) {
        prefs.edit().putLong(key, java.lang.Double.doubleToRawLongBits(value)).apply()
    }

    private companion object {
        const val PREFS_NAME = "WildAds_LastSessionEcpm"
        const val SHOWN_PREFIX = "shown_"
        const val CACHED_PREFIX = "cached_"
        const val SHOWN_ANY_TYPE_KEY = "shown_any_type"
    }
}
