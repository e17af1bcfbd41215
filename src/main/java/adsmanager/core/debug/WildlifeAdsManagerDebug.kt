package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdType
import adsmanager.core.api.PlacementState
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.BidFloorDebugSnapshot
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.WildAdInfo

/**
 * Returns the [WildAdInfo] for a specific ad unit and ad type.
 */
fun WildlifeAdsManager.getWildAdInfoForAd(adUnitId: String, adType: AdType): WildAdInfo? {
    return mediation.getSpecificAdInfo(adUnitId, adType)
}

/**
 * Fetches a fresh config.
 */
suspend fun WildlifeAdsManager.refreshConfigFromManager(): WildAdsConfig {
    // Suspends until the fetch returns, so it must be called from a coroutine.
    return configController.fetchFreshConfig()
}

/**
 * Returns the runtime [PlacementState]s, or an empty list when not initialized.
 */
fun WildlifeAdsManager.getAllPlacementStates(): List<PlacementState> {
    // Checked first so calls made before initialization get an empty list without touching
    // placementManager.
    if (!initialized) return emptyList()
    // The placement list may still be null after initialization; that case also yields an empty
    // list, so callers never see null.
    return placementManager.getAllPlacementStates() ?: emptyList()
}

/**
 * Returns a read-only snapshot of current load & readiness state for diagnostics.
 */
fun WildlifeAdsManager.getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> {
    if (!initialized) return emptyList()
    return mediation.getLoadStateSnapshots()
}

/** Exposes the current load behavior or "—" when not initialized. */
fun WildlifeAdsManager.getLoadBehavior(): String {
    // The same "—" placeholder marks every value that is unavailable before initialization.
    if (!initialized) return "—"
    return mediation.getLoadBehavior()
}

/** Exposes the configured mediation identifier or "—" when not initialized. */
fun WildlifeAdsManager.getMediationLabel(): String {
    if (!initialized) return "—"
    return mediation.getMediationId().toString()
}

/**
 * Returns the bid floor debug snapshot, or null if not initialized.
 */
fun WildlifeAdsManager.getBidFloorDebugSnapshot(): BidFloorDebugSnapshot? {
    if (!initialized) return null
    return bidFloorCalculator.getDebugSnapshot()
}

/**
 * Returns the recorded ad-load timeline, or an empty list when not initialized.
 */
fun WildlifeAdsManager.getLoadTimeline(): List<LoadTimelineRecorder.Entry> {
    if (!initialized) return emptyList()
    return mediation.getLoadTimeline()
}

/** Builds a snapshot of the current SDK state for the debug overlay. */
internal fun WildlifeAdsManager.debugSnapshot(): SdkDebugState = SdkDebugState(
    initialized,
    isInitializing.get(),
    configController.currentSource.value,
    configController.isDegraded(),
    mediation.isShowingFullScreenAd(),
    configController.getPlayerId(),
    adsConfig?.mediation?.toString() ?: "—",
    isInterstitialAdReady(),
    initialized && mediation.isRewardedAdCached(),
    SdkDebugHooks.forceConfigError,
    SdkDebugHooks.forceMediationError,
    ConsentManager.getUserConsent(),
)

internal fun WildlifeAdsManager.debugClearUserConsent() {
    ConsentManager.clear()
    // Mediation is notified only after the stored consent is cleared, so it reacts to the cleared
    // state and not the old one.
    mediation.onConsentChanged()
}

internal fun WildlifeAdsManager.debugForceDegraded() {
    configController.enterDegradedStateForDebug()
}

internal fun WildlifeAdsManager.debugTriggerRecovery() {
    // Counterpart to debugForceDegraded, so recovery can be exercised on demand.
    configController.maybeRecover()
}
