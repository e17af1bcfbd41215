package adsmanager.core.mediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.MediationId
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadTimelineRecorder

import kotlin.math.min

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Keeps the full-screen ad units of one ad type loaded, under the config's [CacheConfig]:
 * - PARALLEL and HYBRID load every unit at once, at most maxParallelLoads at a time; SERIAL loads
 *   one unit at a time, in the units' order.
 * - A unit that fails is retried by itself until it loads. PARALLEL and SERIAL wait
 *   retryBaseDelayMs, doubled after each further failure and capped at retryMaxDelayMs (1, 2, 4 ...
 *   32 s by default). HYBRID first retries hybridImmediateRetryWindow times after the fixed
 *   hybridFixedRetryDelayMs (retryShortDelayMs while that is negative), then backs off from
 *   hybridRetryBaseDelayMs up to hybridRetryMaxDelayMs.
 * - While the memory limit of the ad type is reached, an attempt is skipped (reported as a cache
 *   skip) and waits like a failure.
 * - Each attempt asks for its own bid floor; a success records the ad's eCPM and tells the
 *   delegate.
 * - [resetBackoff] makes the next wait the first step again; [refill] loads the units that are
 *   neither ready nor loading, for example after a show.
 */
class WildFullScreenAdCacheController(
    val adType: AdType,
    val ads: List<IWildFullScreenAd>,
    private val mediationId: MediationId,
    cacheConfig: CacheConfig,
    private val adsAnalytics: IAnalyticsReporter,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val memoryMonitor: IMemoryMonitor,
    private val timeline: LoadTimelineRecorder,
    private val adsDelegate: IAdsDelegate?,
    private val scope: CoroutineScope,
) {
    @Volatile
    private var cacheConfig: CacheConfig = cacheConfig

    @Volatile
    private var loadSlots = Semaphore(concurrency(cacheConfig))

    private class UnitState(val ad: IWildFullScreenAd) {
        @Volatile var job: Job? = null
        @Volatile var request: CacheRequest? = null

        /** Failures since the last success or backoff reset: the backoff step. */
        @Volatile var failures = 0
        @Volatile var lastError: String? = null
        @Volatile var lastChange = System.currentTimeMillis()
    }

    private val units = ads.map { UnitState(it) }

    /** The ready ads, highest revenue first; on equal revenue the configured order is kept. */
    val orderedCandidatesAds: List<IWildFullScreenAd>
        get() = ads.filter { it.isReady }.sortedByDescending { it.revenue }

    /**
     * Starts loading every unit that is neither ready nor loading. Each returned value completes
     * when that unit's first attempt has ended, whatever its outcome.
     */
    fun refill(): List<Deferred<Unit>> = units.filter { !it.ad.isReady }.mapNotNull { start(it, force = false) }

    /**
     * Loads one unit now. Without [force] a unit that is ready or already loading is left alone;
     * with it, a running load or retry wait is dropped and a new load starts at once.
     *
     * @return false when no unit has this id
     */
    fun load(adUnitId: String, force: Boolean): Boolean {
        val unit = units.firstOrNull { it.ad.adUnitId == adUnitId } ?: return false
        if (force || !unit.ad.isReady) start(unit, force)
        return true
    }

    fun resetBackoff() {
        units.forEach { it.failures = 0 }
    }

    fun onConfigurationChanged(newConfig: CacheConfig) {
        if (newConfig == cacheConfig) return
        cacheConfig = newConfig
        loadSlots = Semaphore(concurrency(newConfig))
    }

    fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> = units.map {
        AdUnitLoadStateSnapshot(
            adType = adType,
            adUnitId = it.ad.adUnitId,
            isReady = it.ad.isReady,
            isLoading = it.job?.isActive == true,
            retryCount = it.request?.retryCount ?: 0,
            revenue = it.ad.revenue,
            lastError = it.lastError,
            lastChangeTimestamp = it.lastChange,
        )
    }

    private fun start(unit: UnitState, force: Boolean): Deferred<Unit>? = synchronized(unit) {
        if (unit.job?.isActive == true) {
            if (!force) return null
            unit.job?.cancel()
        }
        val firstAttempt = CompletableDeferred<Unit>()
        unit.job = scope.launch {
            try {
                loadUntilReady(unit, firstAttempt)
            } finally {
                firstAttempt.complete(Unit)
            }
        }
        firstAttempt
    }

    private suspend fun loadUntilReady(unit: UnitState, firstAttempt: CompletableDeferred<Unit>) {
        val request = CacheRequest(mediationId.toString(), adType, unit.ad.adUnitId, cacheConfig.strategy)
        unit.request = request
        val job = currentCoroutineContext().job
        while (true) {
            val error = attempt(unit, request)
            firstAttempt.complete(Unit)
            if (error == null) {
                unit.failures = 0
                synchronized(unit) {
                    // The job ends here if a forced load has taken the unit over. If the ad is still ready, the job
                    // lets go of the unit at once, so that the refill after a show finds the unit idle.
                    if (unit.job !== job) return
                    if (unit.ad.isReady) {
                        unit.job = null
                        return
                    }
                }
                // The ad was used up (shown) while this job was still finishing its load: load it again.
                return loadUntilReady(unit, firstAttempt)
            }
            unit.failures++
            delay(retryDelayMs(unit.failures))
            request.retry()
        }
    }

    /** One load attempt; null on success, otherwise the failure or skip reason. */
    private suspend fun attempt(unit: UnitState, request: CacheRequest): AdError? {
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            val error = AdError.MemoryLimitReached()
            adsAnalytics.cacheSkip(mediationId, adType, error, request.retryCount)
            unit.lastError = error.message
            record(unit, "skip", error.message)
            return error
        }
        return loadSlots.withPermit {
            request.applyBidFloor(bidFloorCalculator.calculateBidFloor(adType, request.retryCount))
            if (request.bidFloor != null) request.bidFloorParams = bidFloorCalculator.getParams()
            adsAnalytics.cacheStart(request)
            record(unit, "request", request.bidFloor?.let { "bid floor $it" })
            val outcome = CompletableDeferred<WildAdInfo>()
            unit.ad.load(request, LoadListener(outcome))
            try {
                val info = outcome.await()
                request.adInfo = info
                request.provider = info.adNetworkName
                adsAnalytics.cacheSuccess(request, info)
                bidFloorCalculator.recordLatestECPMCached(adType, info.ecpm)
                adsDelegate?.adCached(info)
                unit.lastError = null
                record(unit, "success", "revenue ${info.revenue}")
                null
            } catch (error: AdError) {
                adsAnalytics.cacheFail(request, error)
                unit.lastError = error.message
                record(unit, "fail", error.message)
                error
            }
        }
    }

    private fun record(unit: UnitState, event: String, detail: String?) {
        unit.lastChange = System.currentTimeMillis()
        timeline.record(adType, unit.ad.adUnitId, event, detail, unit.lastChange)
    }

    /** The wait before the next attempt after [failures] failures in a row (at least 1). */
    internal fun retryDelayMs(failures: Int): Long {
        val config = cacheConfig
        if (config.strategy != CacheStrategy.HYBRID) {
            return backoff(config.retryBaseDelayMs, config.retryMaxDelayMs, failures)
        }
        if (failures <= config.hybridImmediateRetryWindow) {
            return config.hybridFixedRetryDelayMs.takeIf { it >= 0 } ?: config.retryShortDelayMs
        }
        return backoff(
            config.hybridRetryBaseDelayMs,
            config.hybridRetryMaxDelayMs,
            failures - config.hybridImmediateRetryWindow,
        )
    }

    /** base, 2 * base, 4 * base ... capped at max; the shift is clamped so it cannot overflow. */
    private fun backoff(baseMs: Long, maxMs: Long, step: Int): Long =
        (baseMs * (1L shl min(step - 1, 30))).coerceAtMost(maxMs)

    private fun concurrency(config: CacheConfig): Int =
        if (config.strategy == CacheStrategy.SERIAL) 1 else config.maxParallelLoads.coerceAtLeast(1)

    /** Completes [outcome] with the first load callback; later ones are ignored. */
    private class LoadListener(private val outcome: CompletableDeferred<WildAdInfo>) : IWildFullScreenAdListener {
        override fun onAdLoaded(adInfo: WildAdInfo) {
            outcome.complete(adInfo)
        }

        override fun onAdLoadFailed(error: AdError) {
            outcome.completeExceptionally(error)
        }

        override fun onAdDisplayed(adInfo: WildAdInfo) {}
        override fun onAdDisplayFailed(error: AdError, adInfo: WildAdInfo) {}
        override fun onAdRewarded(adInfo: WildAdInfo) {}
        override fun onAdClicked(adInfo: WildAdInfo) {}
        override fun onAdClosed(adInfo: WildAdInfo) {}
    }
}
