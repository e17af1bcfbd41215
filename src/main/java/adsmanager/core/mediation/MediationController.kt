/*
 * Runs one mediation adapter end to end. initialize creates the adapter for config.mediation,
 * starts it, and only then builds both full-screen caches, the strategies and an optional banner
 * into a single Parts value. Every other method reads that value and does nothing, refuses or
 * returns empty results while it is null. showFullScreenAd lets every strategy evaluate the
 * opportunity, picks the successful one that pays most, and holds an atomic flag for the length of
 * the show. Config, consent and metadata changes go to the adapter, strategies, caches and banner;
 * metadata and a banner position set before init are replayed when the parts are built.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.CacheStrategy
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.headless.HeadlessMediationAdapter
import adsmanager.core.mediation.levelplay.LevelPlayMediationAdapter
import adsmanager.core.mediation.max.MaxMediationAdapter
import adsmanager.core.mediation.strategies.DefaultAdStrategy
import adsmanager.core.mediation.strategies.IFullScreenAdStrategy
import adsmanager.core.mediation.strategies.SwapAdStrategy
import adsmanager.core.mediation.wildMediation.WildMediationAdapter

import android.app.Activity

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs the mediation named by the config: creates its adapter, the interstitial and rewarded
 * caches, the default and swap strategies and the banner, and shows full-screen ads through the
 * strategy that pays most. Follows the process lifecycle to measure in-app time between impressions
 * and to reset the caches' retry backoff after foregroundBackoffResetMs in the foreground.
 */
internal class MediationController(
    @Suppress("unused") private val wrapper: IPlatformWrapper,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val uiScope: CoroutineScope,
    private val asyncScope: CoroutineScope,
    private val lifecycleOwner: LifecycleOwner,
) : IMediationController, DefaultLifecycleObserver {

    /** What a successful [initialize] builds. */
    private class Parts(
        val adapter: IWildMediationAdapter,
        val interstitialCache: WildFullScreenAdCacheController,
        val rewardedCache: WildFullScreenAdCacheController,
        val swapStrategy: SwapAdStrategy,
        /** In order of preference on equal revenue. */
        val strategies: List<IFullScreenAdStrategy>,
        val bannerController: BannerController?,
    )

    /**
     * Set once, at the end of a successful initialize, and never cleared or replaced.
     */
    @Volatile
    private var parts: Parts? = null

    /**
     * Set before the adapter starts, so getMediationId and getLoadBehavior can report this config
     * even when initialization then fails.
     */
    @Volatile
    private var adsConfig: WildAdsConfig? = null

    /**
     * Kept so that metadata set before initialize reaches the adapter when it is created.
     */
    @Volatile
    private var metadata: IWildAdsMetadata? = null

    /** The last position asked for before the banner existed. */
    @Volatile
    private var bannerPreferredPosition: BannerAutoPosition? = null

    /**
     * True while a full-screen ad is on screen; it is set just before a show and cleared on close
     * or on a display error.
     */
    private val showingFullScreenAd = AtomicBoolean(false)
    private val timeline = LoadTimelineRecorder()
    /**
     * The pending delayed backoff reset. It is replaced on each onStart and cancelled on onStop,
     * so only an unbroken foreground stretch triggers the reset.
     */
    private var backoffResetJob: Job? = null

    /**
     * Registration is asynchronous, so lifecycle callbacks may begin after construction returns;
     * addObserver brings the observer up to the owner's current state, which replays onStart if
     * the owner has already started.
     */
    init {
        // Lifecycle observers must be added on the main thread.
        uiScope.launch { lifecycleOwner.lifecycle.addObserver(this@MediationController) }
    }

    /**
     * Once initialization has succeeded, further calls return at once and their config and
     * delegate are ignored.
     */
    override suspend fun initialize(adsConfig: WildAdsConfig, adsDelegate: IAdsDelegate?) {
        if (parts != null) return
        this.adsConfig = adsConfig
        val adapter = createAdapter(adsConfig)
        // Metadata and consent reach the adapter before its SDK starts; with no consent decision
        // stored, none is sent.
        metadata?.let { adapter.setMetadata(it) }
        ConsentManager.getUserConsent()?.let { adapter.onConsentChanged(it) }
        // Throws on failure, before anything else is built, so a later call starts afresh.
        adapter.initialize()
        adsAnalytics.setMediationAdapter(adapter)

        // The same resolved cache config is used by the bid floor calculator and by both caches.
        val cacheConfig = adsConfig.effectiveCacheConfig()
        bidFloorCalculator.onLoadStrategyResolved(cacheConfig.strategy)
        // The two caches share the adapter id, config, timeline and scope; only the ad type and
        // the unit list differ.
        fun cache(adType: AdType, ads: List<IWildFullScreenAd>) = WildFullScreenAdCacheController(
            adType, ads, adapter.id, cacheConfig, adsAnalytics, bidFloorCalculator, memoryMonitor,
            timeline, adsDelegate, asyncScope,
        )
        val interstitialCache = cache(AdType.INTERSTITIAL, adapter.createInterstitialAds())
        val rewardedCache = cache(AdType.REWARDED, adapter.createRewardedAds())
        val swapStrategy = SwapAdStrategy(adsConfig, adsAnalytics, interstitialCache, rewardedCache, adsDelegate)
        // There is no banner controller when the adapter creates no banner; any position asked for
        // before init is passed in here.
        val bannerController = adapter.createBannerAd()?.let {
            BannerController(
                it, adsAnalytics, adsConfig, activity, memoryMonitor, adapter.id,
                bannerPreferredPosition, adsDelegate, uiScope,
            )
        }
        val parts = Parts(
            adapter,
            interstitialCache,
            rewardedCache,
            swapStrategy,
            listOf(
                DefaultAdStrategy(adsConfig, adsAnalytics, interstitialCache, rewardedCache, adsDelegate),
                swapStrategy,
            ),
            bannerController,
        )
        // The parts are published only after every one of them exists, so readers never see a
        // partial set.
        this.parts = parts
        // Without autoCacheAds, nothing loads until a unit is loaded explicitly or a prioritized
        // list is read.
        if (adsConfig.autoCacheAds) startCaching(parts, cacheConfig)
    }

    /**
     * X3M throws the same error type as a failed start, so callers handle both cases alike.
     */
    private fun createAdapter(config: WildAdsConfig): IWildMediationAdapter = when (config.mediation) {
        MediationId.HEADLESS -> HeadlessMediationAdapter(config, memoryMonitor, adsAnalytics, activity, uiScope)
        MediationId.TEST_MEDIATION -> WildMediationAdapter(config, memoryMonitor, adsAnalytics, activity)
        MediationId.MAX -> MaxMediationAdapter(config, adsAnalytics, activity)
        MediationId.LEVEL_PLAY -> LevelPlayMediationAdapter(config, adsAnalytics, activity)
        MediationId.X3M ->
            throw AdError.FailedToInitializeMediation("${config.mediation} mediation is not part of this build")
    }

    /**
     * Fills both caches. A phased SERIAL load starts serialInitialLoadCount formats at a time,
     * rewarded first, and moves on once each started unit has made its first attempt.
     */
    private fun startCaching(parts: Parts, cacheConfig: CacheConfig) {
        val formats = listOf(parts.rewardedCache, parts.interstitialCache)
        // Any other strategy, or SERIAL without phasing, starts both caches at once without
        // waiting on them.
        if (cacheConfig.strategy != CacheStrategy.SERIAL || !cacheConfig.phasedInitialLoad) {
            formats.forEach { it.refill() }
            return
        }
        asyncScope.launch {
            // With serialInitialLoadCount 1, the rewarded units' first attempts finish before the
            // interstitial cache starts; with 2 or more, both start together.
            formats.chunked(cacheConfig.serialInitialLoadCount.coerceAtLeast(1)).forEach { phase ->
                phase.flatMap { it.refill() }.awaitAll()
            }
        }
    }

    override fun showFullScreenAd(
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit,
    ) {
        // Each refusal returns the callback's result, so no strategy is evaluated and nothing else
        // is called.
        val parts = parts ?: return onAdDisplayed(AdError.AdNotReady(), adOpportunity)
        // This is an early check only; the compareAndSet further down is what claims the show.
        if (showingFullScreenAd.get()) return onAdDisplayed(AdError.AlreadyShowingAd(), adOpportunity)
        // The check uses the placement's ad type, even when a swap may end up showing the other
        // type.
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adOpportunity.placementAdType)) {
            return onAdDisplayed(AdError.MemoryLimitReached(), adOpportunity)
        }
        // The opportunity receives the ready ads of both caches before any strategy reads it.
        adOpportunity.insertReadyAdsInfo(parts.interstitialCache, parts.rewardedCache)
        // Every strategy is evaluated, so the state and revenue of each one are current for the
        // selection below.
        parts.strategies.forEach { it.evaluateStrategy(adOpportunity) }
        // maxByOrNull keeps the first of equal revenues, so a swap must pay more to win.
        val strategy = parts.strategies.filter { it.isSuccessfulState() }.maxByOrNull { it.revenue }
            ?: return onAdDisplayed(AdError.AdNotReady(), adOpportunity)
        // Before the show, so the impression tracker records the chosen strategy.
        adOpportunity.insertSelectedStrategyInfo(strategy.NAME, strategy.revenue)
        // Refuses the show if another one claimed the flag since the earlier check.
        if (!showingFullScreenAd.compareAndSet(false, true)) {
            return onAdDisplayed(AdError.AlreadyShowingAd(), adOpportunity)
        }
        // The activity is passed as a supplier and read only when the strategy asks for it.
        strategy.show(
            { activity },
            adOpportunity,
            onAdRewarded,
            { data ->
                showingFullScreenAd.set(false)
                // The flag is cleared before the caller's close callback runs, so that callback
                // can start another show.
                onAdClosed?.invoke(data)
            },
            { error, params ->
                if (error != null) {
                    // A failed display frees the flag here; after a successful display, only the
                    // close callback frees it.
                    showingFullScreenAd.set(false)
                } else {
                    // The last displayed ad's eCPM goes into the impression history used for bid
                    // floors; an empty list records nothing.
                    params.displayedAdInfos.lastOrNull()?.let {
                        bidFloorCalculator.recordLatestECPMImpression(it.adType, it.ecpm)
                    }
                }
                // The shown ad is used up either way; load the next one while this one is on screen.
                if (adsConfig?.autoCacheAds == true) {
                    parts.interstitialCache.refill()
                    parts.rewardedCache.refill()
                }
                // Called last, after the bookkeeping, with the params the strategy passed back.
                onAdDisplayed(error, params)
            },
        )
    }

    override fun isShowingFullScreenAd(): Boolean = showingFullScreenAd.get()

    /**
     * Only the ordered candidates count, so units that are still loading do not make this true.
     */
    override fun isInterstitialAdReady(): Boolean =
        parts?.interstitialCache?.orderedCandidatesAds?.isNotEmpty() == true

    override fun isRewardedAdCached(): Boolean =
        parts?.rewardedCache?.orderedCandidatesAds?.isNotEmpty() == true

    /**
     * A rewarded ad is ready, or the placement may show an interstitial instead (swap or fallback
     * enabled) and one from a network it does not block is ready.
     */
    override fun isRewardedAdReady(placementId: String): Boolean {
        val parts = parts ?: return false
        if (parts.rewardedCache.orderedCandidatesAds.isNotEmpty()) return true
        // Only a rewarded placement config qualifies; an unknown placement or one of another type
        // returns false.
        val placement = adsConfig?.getFullscreenSpecificConfig(placementId, AdType.REWARDED)
            as? RewardedPlacementConfig ?: return false
        if (!placement.adTypeSwapConfig.enabled && !placement.enableFallbackToInterstitial) return false
        // Even when only the fallback is enabled, the interstitial candidates are filtered through
        // the swap config's rules.
        return parts.swapStrategy.getEligibleAdUnitsForSwap(
            placement.adTypeSwapConfig,
            parts.interstitialCache.orderedCandidatesAds,
        ).isNotEmpty()
    }

    /**
     * Checks one unit's own readiness rather than the cache's candidate list.
     */
    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean =
        parts?.interstitialCache?.ads?.any { it.adUnitId == adUnitId && it.isReady } == true

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean =
        parts?.rewardedCache?.ads?.any { it.adUnitId == adUnitId && it.isReady } == true

    override fun loadInterstitialAdUnit(adUnitId: String, force: Boolean) =
        loadAdUnit(parts?.interstitialCache, adUnitId, force)

    override fun loadRewardedAdUnit(adUnitId: String, force: Boolean) =
        loadAdUnit(parts?.rewardedCache, adUnitId, force)

    private fun loadAdUnit(cache: WildFullScreenAdCacheController?, adUnitId: String, force: Boolean) {
        // Checked before the MAX rule, so an uninitialized controller throws even on MAX.
        if (cache == null) throw AdError.MediationNotInitialized()
        // A no-op on MAX unless maxConfig.disableExplicitAdUnitLoad is served false.
        if (adsConfig?.mediation == MediationId.MAX && adsConfig?.maxConfig?.disableExplicitAdUnitLoad != false) return
        // A false result from the cache becomes IncompatibleConfig, the error documented for an
        // unknown unit.
        if (!cache.load(adUnitId, force)) throw AdError.IncompatibleConfig()
    }

    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> = prioritized(parts?.interstitialCache)

    override fun getPrioritizedRewardedAds(): List<WildAdInfo> = prioritized(parts?.rewardedCache)

    /** The ready ads' infos, best first. Reading them counts as a cache miss and asks for a load. */
    private fun prioritized(cache: WildFullScreenAdCacheController?): List<WildAdInfo> {
        cache ?: return emptyList()
        adsAnalytics.cacheMiss(getMediationId(), cache.adType)
        cache.refill()
        // Candidates with no adInfo are left out of the list.
        return cache.orderedCandidatesAds.mapNotNull { it.adInfo }
    }

    override fun getInterstitialAdUnitIds(): List<String> =
        parts?.interstitialCache?.ads?.map { it.adUnitId } ?: emptyList()

    override fun getRewardedAdUnitIds(): List<String> =
        parts?.rewardedCache?.ads?.map { it.adUnitId } ?: emptyList()

    /**
     * Returns the unit's last info, even if the unit is no longer ready; BANNER always gives null
     * because banners are not in these caches.
     */
    override fun getSpecificAdInfo(adUnitId: String, adType: AdType): WildAdInfo? {
        val cache = when (adType) {
            AdType.INTERSTITIAL -> parts?.interstitialCache
            AdType.REWARDED -> parts?.rewardedCache
            AdType.BANNER -> null
        }
        return cache?.ads?.firstOrNull { it.adUnitId == adUnitId }?.adInfo
    }

    /** Before initialization the config is not known, and HEADLESS is reported. */
    override fun getMediationId(): MediationId = adsConfig?.mediation ?: MediationId.HEADLESS

    override fun getLoadBehavior(): String {
        // With SERIAL, phased loading and a count of 2, the result is "SERIAL, phased by 2";
        // auto-cache off adds ", auto-cache off".
        val config = adsConfig ?: return "—"
        val cacheConfig = config.effectiveCacheConfig()
        return buildString {
            append(cacheConfig.strategy)
            if (cacheConfig.strategy == CacheStrategy.SERIAL && cacheConfig.phasedInitialLoad) {
                append(", phased by ${cacheConfig.serialInitialLoadCount}")
            } else {
                append(", up to ${cacheConfig.maxParallelLoads} loads at once")
            }
            if (!config.autoCacheAds) append(", auto-cache off")
        }
    }

    override fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> {
        val parts = parts ?: return emptyList()
        // Interstitial units come first, then rewarded.
        return parts.interstitialCache.getLoadStateSnapshots() + parts.rewardedCache.getLoadStateSnapshots()
    }

    override fun getLoadTimeline(): List<LoadTimelineRecorder.Entry> = timeline.getEntries()

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // A config that arrives before initialization succeeds is dropped; initialize uses only
        // its own argument.
        val parts = parts ?: return
        adsConfig = newConfig
        parts.strategies.forEach { it.onConfigurationChanged(newConfig) }
        val cacheConfig = newConfig.effectiveCacheConfig()
        bidFloorCalculator.onLoadStrategyResolved(cacheConfig.strategy)
        // The caches get the new config before the refill below, so the refill already runs under
        // it.
        parts.interstitialCache.onConfigurationChanged(cacheConfig)
        parts.rewardedCache.onConfigurationChanged(cacheConfig)
        if (newConfig.autoCacheAds) {
            parts.interstitialCache.refill()
            parts.rewardedCache.refill()
        }
        parts.bannerController?.onConfigurationChanged(newConfig)
    }

    override fun onConsentChanged() {
        // The stored consent is read at call time, and null (after a clear) is forwarded too,
        // unlike in initialize.
        parts?.adapter?.onConsentChanged(ConsentManager.getUserConsent())
    }

    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
        parts?.adapter?.setMetadata(metadata)
    }

    override fun trackAppEvent(eventName: String, params: Map<String, String>) {
        parts?.adapter?.trackAppEvent(eventName, params)
    }

    override fun showBanner(position: BannerAutoPosition) {
        val banner = parts?.bannerController
        if (banner == null) {
            // The position is only stored; it takes effect only if initialize builds the banner
            // later.
            bannerPreferredPosition = position
            return
        }
        banner.showBanner(position)
    }

    override fun hideBanner() {
        parts?.bannerController?.hideBanner()
    }

    override fun destroyBanner() {
        parts?.bannerController?.destroyBanner()
    }

    override fun onStart(owner: LifecycleOwner) {
        ImpressionSessionTracker.onForeground()
        // Cancelling first means a repeated start restarts the wait instead of stacking resets.
        backoffResetJob?.cancel()
        backoffResetJob = asyncScope.launch {
            // The delay is read when the app comes to the foreground; before any config, the
            // CacheConfig defaults apply.
            delay((adsConfig?.effectiveCacheConfig() ?: CacheConfig()).foregroundBackoffResetMs)
            // The parts are read after the wait, so a controller initialized during the wait still
            // gets reset.
            parts?.let {
                it.interstitialCache.resetBackoff()
                it.rewardedCache.resetBackoff()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        ImpressionSessionTracker.onBackground()
        // Leaving the foreground before the delay ends skips that reset.
        backoffResetJob?.cancel()
        backoffResetJob = null
    }
}
