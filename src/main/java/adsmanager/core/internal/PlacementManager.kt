/*
 * Tracks per-placement ad state and decides whether an interstitial, rewarded or banner placement
 * may be shown now. A new WildAdsConfig arrives through onConfigurationChanged, which builds
 * PlacementState objects from the per-type configs and merges them into an in-memory map keyed by
 * placement id. canShowPlacement runs the rules in a fixed order and returns the first failing
 * AdError, or null when every rule passes. Daily impression counts are persisted in
 * SharedPreferences under "impression_count_" plus the id, reloaded whenever a state is built, and
 * wiped at a day change. Lifecycle callbacks and adClosed record the timestamps that the
 * background and interval rules measure against.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.IFullScreenPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.DateChecker
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference

internal class PlacementManager(
    private val context: Context,
    private val memoryMonitor: IMemoryMonitor,
    private val platformWrapper: IPlatformWrapper,
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        "WildAds_PlacementManager",
        Context.MODE_PRIVATE
    ),
) : DefaultLifecycleObserver,
    IPlacementManager {

    /**
     * Null until the first onConfigurationChanged; while it is null, every query returns null,
     * does nothing, or returns ConfigNotReady.
     */
    private val _adsConfig: AtomicReference<WildAdsConfig?> = AtomicReference(null)
    private var metadata: IWildAdsMetadata? = null
    /**
     * Keyed by placement id alone, not by ad type, so an id used under two types shares one state.
     * In parsePlacementStates a later type overwrites an earlier one.
     */
    private var placementStates = mutableMapOf<String, PlacementState>()
    /**
     * Set in onStop and never cleared, so it always holds the most recent stop.
     */
    internal var backgroundTimestamp: Long? = null
    /** When the app last came back to the foreground; null while it is in the background. */
    internal var foregroundTimestamp: Long? = null
    /**
     * Zero makes the interval since the last close span the whole epoch, so the interval rule
     * passes until adClosed records a close.
     */
    internal var lastAdClosedTimestamp: Long = 0

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

    }

    /**
     * Pairs with backgroundTimestamp to measure how long the app spent in the background.
     */
    override fun onStart(owner: LifecycleOwner) {
        foregroundTimestamp = System.currentTimeMillis()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        // Kept on return, where foregroundTimestamp closes the time spent in the background.
        backgroundTimestamp = System.currentTimeMillis()
        // While stopped, notEnoughTimeInBackground uses the current time in place of this value.
        foregroundTimestamp = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    /**
     * The config is stored first so that later lookups see it. putAll replaces states for ids in
     * the new config with fresh objects whose counts are reloaded from preferences, and keeps
     * states for ids the config no longer lists.
     */
    override fun onConfigurationChanged(newConfig: WildAdsConfig) {

        this.adsConfig = newConfig

        val newStates = parsePlacementStates(newConfig)
        // Keep existing states but update with new config
        placementStates.putAll(newStates)

        // Runs after the merge, so counts just loaded from yesterday's preferences are zeroed too
        // on a new day.
        checkRefreshDailyLimit()
    }

    override var adsConfig: WildAdsConfig?
        get() = _adsConfig.get()
        private set(value: WildAdsConfig?) = _adsConfig.set(value)

    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    /**
     * Ids missing from the map get a state built from the global interstitial config for
     * INTERSTITIAL and from the global rewarded config for any other type. The state is cached
     * under the id and ignores the adType of later calls. The day-change check runs on every call,
     * even when the state already existed.
     */
    private fun getOrCreatePlacementState(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType,
    ): PlacementState {
        var state = placementStates[placementId]
        if (state == null) {
            state = createPlacementState(
                if (adType == AdType.INTERSTITIAL) adsConfig.globalInterstitialPlacementConfig else adsConfig.globalRewardedPlacementConfig,
                placementId,
                adType
            )
            placementStates[placementId] = state
        }
        checkRefreshDailyLimit()
        return state
    }

    /**
     * Returns the live map entry, not a copy, with its four pass flags recomputed against the
     * current config.
     */
    override fun getPlacementState(placementId: String, adType: AdType): PlacementState? {
        val adsConfig: WildAdsConfig = this.adsConfig ?: return null
        val placementState = getOrCreatePlacementState(adsConfig, placementId, adType)
        updatePlacementStateRules(adsConfig, placementState, placementId, adType);
        return placementState;
    }

    /**
     * Unknown ids are ignored and nothing is persisted for them. Each increment is written through
     * at once, so a restart or config merge reloads the latest count.
     */
    override fun incrementImpressionCount(placementId: String) {
        val placementState = placementStates[placementId]
        if (placementState != null) {
            placementState.dailyImpressionCount++
            saveImpressionCount(placementId)
        }
    }

    /**
     * Without shouldResetImpressionTimer, the interval rule keeps measuring from the previous
     * recorded close.
     */
    override fun adClosed(placementId: String, adType: AdType) {
        val adsConfig = this.adsConfig
        if (adsConfig == null) {
            return
        }
        if (adsConfig.getFullscreenSpecificConfig(placementId, adType).shouldResetImpressionTimer) {
            lastAdClosedTimestamp = System.currentTimeMillis()
        }
    }

    override fun secondsToResetDailyImpressionCount(): Int {
        return DateChecker.getSecondsUntilNewDay();
    }

    /**
     * Covers only states already in the map. The list is new, but its elements are the same state
     * objects the map holds.
     */
    override fun getAllPlacementStates(): List<PlacementState>? {
        val adsConfig = this.adsConfig ?: return null
        checkRefreshDailyLimit()
        val placementStates = placementStates.values
        for (placementState in placementStates) {
            updatePlacementStateRules(
                adsConfig,
                placementState,
                placementState.id,
                placementState.adType
            );
        }
        return placementStates.toList()
    }

    /**
     * These flags cover four rules only. canShowPlacement additionally checks enabled, time in
     * background and memory.
     */
    private fun updatePlacementStateRules(
        adsConfig: WildAdsConfig,
        placementState: PlacementState,
        placementId: String,
        adType: AdType
    ) {
        placementState.passesPayingUserRule = !payingUserDontSeeAds(adsConfig, placementId, adType)
        placementState.passesFirstSessionRule =
            !firstSessionUserDontSeeAds(adsConfig, placementId, adType)
        placementState.passesShowedAdRecentlyRule = !showedAdRecently(adsConfig, placementId, adType)
        placementState.passesDailyLimitRule = !hasReachedDailyLimit(adsConfig, placementId, adType)
    }

    /**
     * Ids with no stored key read as 0.
     */
    private fun loadImpressionCount(placementId: String): Int {
        return sharedPreferences.getInt("impression_count_${placementId}", 0)
    }

    private fun saveImpressionCount(placementId: String) {
        val placementState = placementStates[placementId] ?: return
        val editor = sharedPreferences.edit()
        editor.putInt("impression_count_${placementId}", placementState.dailyImpressionCount)
        editor.apply()
    }

    private fun saveAllImpressionCounts() {
        val editor = sharedPreferences.edit()
        placementStates.forEach { (placementId, state) ->
            editor.putInt("impression_count_${placementId}", state.dailyImpressionCount)
        }
        editor.apply()
    }

    /**
     * Integer division truncates; a close 59,999 ms ago gives 59 seconds.
     */
    internal fun getIntervalSinceLastAdClosed(): Int {
        val currentTime = System.currentTimeMillis()
        return ((currentTime - lastAdClosedTimestamp) / 1000).toInt()
    }

    /**
     * checkIsNewDay is evaluated before force, so it is called even on a forced reset.
     */
    internal fun checkRefreshDailyLimit(force: Boolean = false) {
        if (DateChecker.checkIsNewDay() || force) {
            resetDailyImpressionCounts()
        }
    }

    private fun resetDailyImpressionCounts() {
        placementStates.values.forEach { state ->
            state.dailyImpressionCount = 0
        }
        // Counts stored for placements that have no state yet are the previous day's too.
        val editor = sharedPreferences.edit()
        // Every stored count key is removed. The next line writes 0 back for in-memory states
        // only, and the remaining ids read as 0 through the default in loadImpressionCount.
        sharedPreferences.all.keys.filter { it.startsWith("impression_count_") }.forEach { editor.remove(it) }
        editor.apply()
        saveAllImpressionCounts()
    }

    /**
     * Also creates the state if it is absent. For example, max 3 with 3 impressions returns true,
     * while a disabled limit returns false whatever the count.
     */
    fun hasReachedDailyLimit(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType
    ): Boolean {
        val state = getOrCreatePlacementState(adsConfig, placementId, adType)
        return state.maxImpressionsPerDayEnabled && state.dailyImpressionCount >= state.maxImpressionsPerDay
    }

    /**
     * The state's enabled flag wins over the config. States created on demand take it from the
     * global config.
     */
    private fun isPlacementEnabled(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType
    ): Boolean {
        val placementState = placementStates[placementId]
        if (placementState != null) {
            return placementState.enabled
        }
        // Fallback to adsConfig if placementState isn't ready yet
        return adsConfig.getFullscreenSpecificConfig(placementId, adType).enabled
    }

    /**
     * Only the first failing rule is reported. A paying user inside the interval window gets
     * BreaksIntervalRule, not BreaksPayingUserRule.
     */
    override fun canShowPlacement(
        placement: String,
        adType: AdType
    ): AdError? {
        val adsConfig = adsConfig ?: return AdError.ConfigNotReady()

        // Creating the state here lets the following checks find it in the map, with counts loaded
        // and the day-change reset applied.
        getOrCreatePlacementState(adsConfig, placement, adType)

        if (!isPlacementEnabled(adsConfig, placement, adType)) {
            return AdError.DisabledPlacement()
        }

        if (showedAdRecently(adsConfig, placement, adType)) {
            return AdError.BreaksIntervalRule()
        }

        if (payingUserDontSeeAds(adsConfig, placement, adType)) {
            return AdError.BreaksPayingUserRule()
        }

        if (firstSessionUserDontSeeAds(adsConfig, placement, adType)) {
            return AdError.BreaksFirstSessionRule()
        }

        if (hasReachedDailyLimit(adsConfig, placement, adType)) {
            return AdError.DailyLimitReached()
        }

        if (notEnoughTimeInBackground(adsConfig, placement)) {
            return AdError.NotEnoughTimeInBackground()
        }

        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            return AdError.MemoryLimitReached()
        }
        return null
    }

    /**
     * Only the interstitial config for this id is consulted, whatever the ad type. With no such
     * config the trigger is false and this never blocks. Example: stopped at t, started at t+90s
     * with a minimum of 120 gives 90 < 120, so the placement is blocked.
     */
    private fun notEnoughTimeInBackground(adsConfig: WildAdsConfig, placementId: String): Boolean {
        val interstitialPlacementConfig =
            adsConfig.interstitialPlacementConfigs[placementId]
        val minTimeOnBackground =
            interstitialPlacementConfig?.minTimeOnBackground ?: 120
        val triggerWhenBackFromBackground =
            interstitialPlacementConfig?.triggerWhenBackFromBackground ?: false
        // Before any onStop, no time in the background is counted, so a placement with
        // triggerWhenBackFromBackground set is blocked until the app has been stopped once and
        // enough time has passed.
        val backgroundTimestamp = backgroundTimestamp ?: System.currentTimeMillis()
        val timeSinceBackground =
            (((foregroundTimestamp ?: System.currentTimeMillis()) - backgroundTimestamp) / 1000).toInt()

        return triggerWhenBackFromBackground && timeSinceBackground < minTimeOnBackground;
    }

    /**
     * Example: a minimum of 30 with a close 20 seconds ago gives 20 < 30, so the ad was shown
     * recently.
     */
    private fun showedAdRecently(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType,
    ): Boolean {
        val config = adsConfig.getFullscreenSpecificConfig(placementId, adType)
        val enableTimerBetweenImpressions = config.enableTimerBetweenImpressions
        val minIntervalBetweenImpressions = config.minIntervalBetweenImpressions
        return enableTimerBetweenImpressions && getIntervalSinceLastAdClosed() < minIntervalBetweenImpressions
    }

    private fun payingUserDontSeeAds(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType,
    ): Boolean {
        val enabledForPayingUser =
            adsConfig.getFullscreenSpecificConfig(placementId, adType).enabledForPayingUser
        // Without metadata the user counts as non-paying.
        val isPayingUser = metadata?.payingUser ?: false
        return isPayingUser && !enabledForPayingUser
    }

    private fun firstSessionUserDontSeeAds(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType
    ): Boolean {
        val enabledOnFirstSession =
            adsConfig.getFullscreenSpecificConfig(placementId, adType).enabledOnFirstSession
        // Blocks only when the platform reports a first session and the placement config disallows
        // it.
        return platformWrapper.isFirstSession && !enabledOnFirstSession
    }

    /**
     * The daily count comes from preferences, so a state created on demand keeps the day's earlier
     * impressions.
     */
    private fun createPlacementState(
        config: IFullScreenPlacementConfig,
        placementId: String,
        adType: AdType
    ): PlacementState {
        return PlacementState(
            config.enabled,
            placementId,
            loadImpressionCount(placementId),
            config.maxImpressionsPerDay,
            config.maxImpressionsPerDayEnabled,
            adType,
        )
    }

    /**
     * Banner states get a limit of 0 with the limit disabled, so the daily rule never blocks them.
     */
    private fun parsePlacementStates(config: WildAdsConfig): Map<String, PlacementState> {
        val states = mutableMapOf<String, PlacementState>()

        // Parse interstitial placements
        parseType(states, this, config.getFullscreenSpecificConfigs(AdType.INTERSTITIAL), AdType.INTERSTITIAL)

        // Parse rewarded placements
        parseType(states, this, config.getFullscreenSpecificConfigs(AdType.REWARDED), AdType.REWARDED);

        // Parse banner placements
        config.getSpecificBannerConfigs().forEach { (placementId, bannerConfig) ->
            states[placementId] = PlacementState(
                bannerConfig.enabled, placementId, loadImpressionCount(placementId), 0, false, AdType.BANNER
            )
        }

        return states
    }

    /**
     * The manager is passed explicitly; parsePlacementStates supplies this same instance.
     */
    private fun parseType(
        states: MutableMap<String, PlacementState>,
        placementManager: PlacementManager,
        placementConfigs: Map<String, IFullScreenPlacementConfig>,
        adType: AdType
    ) {
        placementConfigs.forEach { (placementId, fullScreenConfig) ->
            states[placementId] = PlacementState(
                fullScreenConfig.enabled,
                placementId,
                placementManager.loadImpressionCount(placementId),
                fullScreenConfig.maxImpressionsPerDay,
                fullScreenConfig.maxImpressionsPerDayEnabled,
                adType
            )
        }
    }

}
