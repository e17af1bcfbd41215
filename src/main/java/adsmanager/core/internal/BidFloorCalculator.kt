/*
 * Computes a base eCPM and a bid floor for each ad type from eCPMs recorded as ads are cached and
 * shown, and persists those values so a later session can fall back to them. Configuration and
 * load strategy arrive through onConfigurationChanged and onLoadStrategyResolved and sit in
 * volatile fields. Session statistics live in concurrent maps, while stored history and
 * previous-session values are loaded lazily, once per ad type, under their own locks.
 * calculateBidFloor runs the dynamic or corridor algorithm, both built on calculateBaseEcpm, then
 * raises the floor to one derived from the player's shown-eCPM history.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdType
import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidFloorAlgorithm
import adsmanager.core.configuration.BidFloorConfig
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.PreviousSessionFallback
import adsmanager.core.configuration.WildAdsConfig
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.pow

/**
 * Both stores default to in-memory implementations, and the region defaults to the default
 * locale's country code, or null when that code is blank.
 */
class BidFloorCalculator(
    private val ecpmUserFloorStore: EcpmUserFloorStore = InMemoryEcpmUserFloorStore(),
    private val lastSessionEcpmStore: LastSessionEcpmStore = InMemoryLastSessionEcpmStore(),
    private val regionProvider: () -> String? = {
        Locale.getDefault().country.ifBlank { null }
    }
) : IBidFloorCalculator {

    // Starts disabled, so calculateBidFloor returns null until onConfigurationChanged supplies an
    // enabled config. It is volatile so a config swapped on one thread is seen on others;
    // getDebugSnapshot copies it into a local to read one consistent config.
    @Volatile
    private var bidFloorConfig: BidFloorConfig = BidFloorConfig(enabled = false)

    // Stays null until a strategy is resolved, and while null, AUTO resolves to LAST_CACHED_AD.
    @Volatile
    private var loadStrategy: CacheStrategy? = null

    /**
     * Records the resolved load strategy.
     */
    override fun onLoadStrategyResolved(strategy: CacheStrategy) {
        loadStrategy = strategy
    }

    /**
     * Resolved base eCPM mode after applying [BaseEcpmCalculation.AUTO].
     */
    internal fun effectiveBaseEcpmCalculation(): BaseEcpmCalculation {
        val configured = bidFloorConfig.baseEcpmCalculation
        // An explicit mode always wins, and only AUTO depends on the load strategy: AUTO with
        // HYBRID gives DEFAULT, and AUTO with any other strategy or none gives LAST_CACHED_AD.
        if (configured != BaseEcpmCalculation.AUTO) return configured
        return if (loadStrategy == CacheStrategy.HYBRID) {
            BaseEcpmCalculation.DEFAULT
        } else {
            BaseEcpmCalculation.LAST_CACHED_AD
        }
    }

    /**
     * Applies a new bid floor configuration.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        bidFloorConfig = newConfig.bidFloorConfig
    }

    /**
     * Calculates the base eCPM and the bid floor
     * for the requested ad type and retry attempt.
     */
    override fun calculateBidFloor(adType: AdType, retryCount: Int): Pair<Double, Double>? {
        // Returning null rather than a zero pair lets callers tell "no bid floor" apart from
        // "floor of zero".
        if (!bidFloorConfig.enabled) return null
        val (loadEcpm, bidFloor) = when (bidFloorConfig.algorithm) {
            BidFloorAlgorithm.DYNAMIC -> calculateBidFloorDynamic(adType, retryCount)
            BidFloorAlgorithm.CORRIDORS -> calculateBidFloorCorridors(adType, retryCount)
        }
        // The player floor is null when the user floor is disabled, and it then counts as 0.0 so
        // max keeps the algorithm's floor. Example: algorithm floor 1.2 and player floor 2.0
        // return (base, 2.0); only the floor is raised, never the base eCPM.
        val playerFloor = computePlayerValueFloor(adType) ?: 0.0
        return loadEcpm to max(bidFloor, playerFloor)
    }

    /**
     * Records the ECPM from a cached ad for session statistics.
     */
    override fun recordLatestECPMCached(adType: AdType, ecpm: Double) {
        // merge adds atomically, so records from several threads are all counted.
        cachedAdEcpmCount.merge(adType, 1, Int::plus)
        cachedAdEcpmTotal.merge(adType, ecpm, Double::plus)
        // Overwrites the previous value and is also saved to the store, so the next session can
        // read it back through loadCached.
        lastCachedAdEcpm[adType] = ecpm
        lastSessionEcpmStore.saveCached(adType, ecpm)
    }

    /**
     * Records the ECPM from a shown (impression) ad for session statistics.
     */
    override fun recordLatestECPMImpression(adType: AdType, ecpm: Double) {
        shownAdEcpmCount.merge(adType, 1, Int::plus)
        shownAdEcpmTotal.merge(adType, ecpm, Double::plus)
        lastShownAdEcpm[adType] = ecpm
        // The value is appended only when the user floor is enabled. saveShownAnyType keeps one
        // value shared by all ad types, which feeds the LAST_IMPRESSION_ANY_TYPE fallback.
        appendToUserFloorHistory(adType, ecpm)
        lastSessionEcpmStore.saveShown(adType, ecpm)
        lastSessionEcpmStore.saveShownAnyType(ecpm)
    }

    /**
     * Returns bid floor configuration encapsulated in [BidFloorParams]
     */
    override fun getParams(): BidFloorParams =
        BidFloorParams(bidFloorConfig, effectiveBaseEcpmCalculation())

    /**
     * Returns read-only snapshot of calculator state for debug view.
     */
    override fun getDebugSnapshot(): BidFloorDebugSnapshot {
        val config = bidFloorConfig
        // Capacity is sized so every entry fits under the default load factor, and it is never
        // below 16. Example: 3 entries give 3*4/3+1 = 5, raised to 16.
        val byType = LinkedHashMap<AdType, BidFloorAdTypeDebug>(
            (AdType.entries.count() * 4 / 3 + 1).coerceAtLeast(16)
        )
        AdType.entries.forEach { adType ->
            val shownCount = shownAdEcpmCount[adType] ?: 0
            val cachedCount = cachedAdEcpmCount[adType] ?: 0
            // On first use for a type, this reads previous-session values from the store, so
            // opening the debug view can trigger that lazy load.
            val (prevShown, prevCached) = previousSessionEcpm(adType)
            // Both means report 0.0 when no sample has been recorded, which avoids dividing by
            // zero.
            byType[adType] = BidFloorAdTypeDebug(
                lastImpressionEcpm = lastShownAdEcpm[adType] ?: 0.0,
                impressionCount = shownCount,
                meanImpressionEcpm = if (shownCount > 0) {
                    (shownAdEcpmTotal[adType] ?: 0.0) / shownCount
                } else {
                    0.0
                },
                lastCachedEcpm = lastCachedAdEcpm[adType] ?: 0.0,
                cachedCount = cachedCount,
                meanCachedEcpm = if (cachedCount > 0) {
                    (cachedAdEcpmTotal[adType] ?: 0.0) / cachedCount
                } else {
                    0.0
                },
                previousSessionShownEcpm = prevShown,
                previousSessionCachedEcpm = prevCached,
                resolvedBaseEcpm = calculateBaseEcpm(adType)
            )
        }
        val base = config.baseEcpmCalculation
        val effective = effectiveBaseEcpmCalculation()
        return BidFloorDebugSnapshot(
            enabled = config.enabled,
            baseEcpmCalculation = if (base == effective) {
                base.toString()
            } else {
                "$base -> $effective"
            },
            algorithm = config.algorithm.toString(),
            previousSessionFallback = config.defaultBaseEcpmConfig.previousSessionFallback.toString(),
            previousSessionMultiplier = config.defaultBaseEcpmConfig.previousSessionMultiplier,
            staticFallbackEnabled = config.defaultBaseEcpmConfig.staticEcpmFallbackConfig.enabled,
            region = regionProvider(),
            globalLastImpressionEcpm = previousSessionAnyType(),
            perAdType = byType
        )
    }

    // Session statistics are kept in memory for the life of this instance. They are
    // ConcurrentHashMaps so record calls and calculations on different threads can interleave.
    private var cachedAdEcpmTotal: MutableMap<AdType, Double> = ConcurrentHashMap()
    private var cachedAdEcpmCount: MutableMap<AdType, Int> = ConcurrentHashMap()
    private var lastCachedAdEcpm: MutableMap<AdType, Double> = ConcurrentHashMap()

    private var shownAdEcpmTotal: MutableMap<AdType, Double> = ConcurrentHashMap()
    private var shownAdEcpmCount: MutableMap<AdType, Int> = ConcurrentHashMap()
    private var lastShownAdEcpm: MutableMap<AdType, Double> = ConcurrentHashMap()

    // Guards ecpmHistory and historyLoaded, which are plain collections, and every access to them
    // goes through ensureLoaded inside synchronized(historyLock).
    private val historyLock = Any()
    private val ecpmHistory = mutableMapOf<AdType, MutableList<Double>>()
    private val historyLoaded = mutableSetOf<AdType>()

    // Guards the previous-session fields below. Values are read from the store once and then
    // cached, so saves made during this session do not change them and they keep reflecting the
    // previous session.
    private val previousSessionLock = Any()
    private val previousSessionShown = mutableMapOf<AdType, Double>()
    private val previousSessionCached = mutableMapOf<AdType, Double>()
    private val previousSessionLoaded = mutableSetOf<AdType>()
    // 0.0 also means nothing was stored. The separate loaded flag keeps a missing stored value
    // from being reloaded on every call.
    private var previousSessionAnyTypeShown: Double = 0.0
    private var previousSessionAnyTypeLoaded: Boolean = false

    internal fun calculateBidFloorDynamic(
        adType: AdType,
        retryCount: Int
    ): Pair<Double, Double> {
        val config = bidFloorConfig.dynamicBidFloorConfig
        val decay = config.decay
        val gain = config.gain
        val maxRetries = config.maxRetries
        val baseEcpm = calculateBaseEcpm(adType)
        // Once retries reach maxRetries, the floor is 0.0, meaning no floor.
        if (retryCount >= maxRetries) {
            return baseEcpm to 0.0
        }
        // The floor decays geometrically with each retry. Example: base 2.0, gain 1.5, decay 0.8
        // gives 3.0 at retry 0 and 2.0*1.5*0.64 = 1.92 at retry 2.
        val bidFloor = baseEcpm * gain * decay.pow(retryCount.toDouble())
        return baseEcpm to bidFloor
    }

    internal fun calculateBidFloorCorridors(
        adType: AdType,
        retryCount: Int
    ): Pair<Double, Double> {
        val config = bidFloorConfig.corridorsBidFloorConfig
        val segment = config.segment
        val corridors = config.corridors
        val optimizeStartIndex = config.optimizeStartIndex
        val baseEcpm = calculateBaseEcpm(adType)

        // An unknown segment yields a floor of 0.0.
        val corridor = corridors[segment] ?: return baseEcpm to 0.0
        // Optionally skip corridor steps that are not below the base eCPM
        val startIndex = if (optimizeStartIndex) {
            // Example: corridor [5, 3, 2, 1] with base 2.5, where 2 is the first value below 2.5
            // at index 2, so retry 1 uses index 3 and floor 1.0.
            retryCount + findFirstSmallerBidFloor(corridor, baseEcpm)
        } else {
            retryCount
        }
        // Running past the last corridor step gives a floor of 0.0.
        if (startIndex >= corridor.size) {
            return baseEcpm to 0.0
        }
        return baseEcpm to corridor[startIndex]
    }

    private fun findFirstSmallerBidFloor(corridor: List<Double>, target: Double): Int {
        // Finds the first value strictly below the target. When none is found, it returns the
        // corridor size, which pushes startIndex past the end and so gives a floor of 0.0.
        var index = corridor.indexOfFirst { bidFloorValue -> target > bidFloorValue }
        if (index == -1) {
            index = corridor.size
        }
        return index
    }

    private fun calculateBaseEcpm(adType: AdType): Double {
        val lastCached = lastCachedAdEcpm[adType] ?: 0.0
        val meanCached = if ((cachedAdEcpmCount[adType] ?: 0) > 0) {
            (cachedAdEcpmTotal[adType] ?: 0.0) / (cachedAdEcpmCount[adType] ?: 1)
        } else {
            0.0
        }
        val lastShown = lastShownAdEcpm[adType] ?: 0.0
        val meanShown = if ((shownAdEcpmCount[adType] ?: 0) > 0) {
            (shownAdEcpmTotal[adType] ?: 0.0) / (shownAdEcpmCount[adType] ?: 1)
        } else {
            0.0
        }

        return when (effectiveBaseEcpmCalculation()) {
            // AUTO never reaches here because effectiveBaseEcpmCalculation resolves it; it is
            // listed so the when stays exhaustive.
            BaseEcpmCalculation.AUTO,
            BaseEcpmCalculation.LAST_CACHED_AD -> lastCached

            BaseEcpmCalculation.MEAN_CACHED_ADS -> meanCached
            BaseEcpmCalculation.LAST_IMPRESSION_AD -> lastShown
            BaseEcpmCalculation.MEAN_IMPRESSION_ADS -> meanShown

            // DEFAULT uses the last session values, not the means.
            BaseEcpmCalculation.DEFAULT -> resolveDefaultBaseEcpm(adType, lastShown, lastCached)
        }
    }

    private fun resolveDefaultBaseEcpm(
        adType: AdType,
        sessionShown: Double,
        sessionCached: Double
    ): Double {
        // The order of preference is this session's last shown eCPM, then its last cached eCPM,
        // then the scaled previous-session value, then the static regional value. Zero or negative
        // values count as absent.
        if (sessionShown > 0.0) return sessionShown
        if (sessionCached > 0.0) return sessionCached

        val fromPreviousSession = previousSessionBaseEcpm(adType)
        if (fromPreviousSession > 0.0) {
            return fromPreviousSession
        }

        return staticRegionEcpm()
    }

    private fun previousSessionBaseEcpm(adType: AdType): Double {
        val defaultConfig = bidFloorConfig.defaultBaseEcpmConfig
        val previousSessionFallback = defaultConfig.previousSessionFallback
        // A multiplier of zero or below becomes 1.0. Example: a previous value of 1.5 with
        // multiplier 0.8 gives 1.2.
        val previousSessionMultiplier = defaultConfig.previousSessionMultiplier.takeIf { multiplier -> multiplier > 0.0 } ?: 1.0
        val rawPreviousSession = when(previousSessionFallback) {
            // Returns 0.0 straight out of the function, so resolveDefaultBaseEcpm falls through to
            // the static regional value.
            PreviousSessionFallback.NONE -> return 0.0
            PreviousSessionFallback.LAST_IMPRESSION -> previousSessionEcpm(adType).first
            PreviousSessionFallback.LAST_CACHED -> previousSessionEcpm(adType).second
            PreviousSessionFallback.LAST_IMPRESSION_ANY_TYPE -> previousSessionAnyType()
        }
        return rawPreviousSession * previousSessionMultiplier
    }

    private fun previousSessionAnyType(): Double {
        synchronized(previousSessionLock) {
            if (!previousSessionAnyTypeLoaded) {
                previousSessionAnyTypeShown = lastSessionEcpmStore.loadShownAnyType() ?: 0.0
                previousSessionAnyTypeLoaded = true
            }
            return previousSessionAnyTypeShown
        }
    }

    private fun previousSessionEcpm(adType: AdType): Pair<Double, Double> {
        synchronized(previousSessionLock) {
            // add returns true only the first time, so the store is read once per ad type, and a
            // missing stored value becomes 0.0.
            if (previousSessionLoaded.add(adType)) {
                previousSessionShown[adType] = lastSessionEcpmStore.loadShown(adType) ?: 0.0
                previousSessionCached[adType] = lastSessionEcpmStore.loadCached(adType) ?: 0.0
            }
            return (previousSessionShown[adType] ?: 0.0) to
                (previousSessionCached[adType] ?: 0.0)
        }
    }

    private fun staticRegionEcpm(): Double {
        val fallback = bidFloorConfig.defaultBaseEcpmConfig.staticEcpmFallbackConfig
        if (!fallback.enabled) return 0.0

        // The region is upper-cased before lookup, so byRegion keys match only in upper case. An
        // unknown or blank region uses defaultEcpm.
        val region = regionProvider()?.uppercase()?.takeIf { it.isNotBlank() }
        return if (region != null) {
            fallback.byRegion[region] ?: fallback.defaultEcpm
        } else {
            fallback.defaultEcpm
        }
    }

    private fun appendToUserFloorHistory(adType: AdType, ecpm: Double) {
        val config = bidFloorConfig.ecpmUserFloorConfig
        if (!config.enabled) return
        // The history is a sliding window of the newest listSize values, at least 1. Example:
        // listSize 3 with [1, 2, 3] plus 4 gives [2, 3, 4].
        val listSize = config.listSize.coerceAtLeast(1)
        synchronized(historyLock) {
            val history = ensureLoaded(adType)
            history.add(ecpm)
            while (history.size > listSize) {
                history.removeAt(0)
            }
            // A copy of the whole window is saved under the lock after every append.
            ecpmUserFloorStore.save(adType, history.toList())
        }
    }

    private fun computePlayerValueFloor(adType: AdType): Double? {
        if (!bidFloorConfig.ecpmUserFloorConfig.enabled) return null
        val ownFloor = playerValueFloorFor(adType)
        // An interstitial uses the lower of its own floor and the rewarded floor, with null
        // counting as 0.0. Example: own 2.0 with rewarded null gives 0.0.
        if (adType != AdType.INTERSTITIAL) return ownFloor
        val rewardedFloor = playerValueFloorFor(AdType.REWARDED)
        return minOf(ownFloor ?: 0.0, rewardedFloor ?: 0.0)
    }

    private fun playerValueFloorFor(adType: AdType): Double? {
        val config = bidFloorConfig.ecpmUserFloorConfig
        // The history is copied under the lock so computeFloor works on a snapshot outside it.
        val history = synchronized(historyLock) {
            ensureLoaded(adType).toList()
        }
        return EcpmUserFloorComputer.computeFloor(
            ecpmHistory = history,
            percentile = config.percentile.coerceIn(0, 100) / 100.0,
            minHistory = config.minHistory.coerceAtLeast(1),
            minShowPercentage = config.minShowPercentage
        )
    }

    // Must be called while holding historyLock. The first call for a type loads its stored
    // history, and getOrPut then returns that list or an empty one.
    private fun ensureLoaded(adType: AdType): MutableList<Double> {
        if (historyLoaded.add(adType)) {
            ecpmHistory[adType] = ecpmUserFloorStore.load(adType).toMutableList()
        }
        return ecpmHistory.getOrPut(adType) { mutableListOf() }
    }
}
