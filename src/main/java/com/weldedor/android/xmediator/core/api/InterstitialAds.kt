/*
 * Exposes interstitial ads to callers as a thin layer over two collaborators: a
 * FullscreenAds<Interstitial>, which does the loading, readiness and capping work, and a
 * FullscreenEventNotifier, which fans events out to registered Listeners. Every public call logs
 * under the interstitial category and then delegates. A show that comes back as Either.Error is
 * logged at a level chosen by the error kind and is also pushed to listeners through
 * onFailedToShow, so listeners learn of a refused show even though the method returns nothing.
 * Load can replay a stored load result to listeners when no new load starts and the resend toggle
 * is on.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity

import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier

/**
 * Holds no state of its own, since both collaborators are passed in, so instances built from the
 * same collaborators share listeners and loaded ads.
 */
public class InterstitialAds(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val fullscreenAds: FullscreenAds<Interstitial>,
) {

    public interface Listener : FullscreenListener

    public fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.interstitialAds) { "Called #addListener" }
        eventNotifier.addListener(listener)
    }

    /**
     * Capping is checked against AdType.INTERSTITIAL for the given adSpace, and the result is
     * logged and returned unchanged.
     */
    public fun isAdSpaceCapped(adSpace: String): Boolean =
        fullscreenAds.isCapped(adType = AdType.INTERSTITIAL, adSpace).also { isCapped ->
            XMediatorLogger.info(Category.interstitialAds) { "Is interstitial adSpace $adSpace capped?: $isCapped" }
        }

    public fun isReady(placementId: String): Boolean =
        fullscreenAds.isReady(placementId).also { isReady ->
            XMediatorLogger.info(Category.interstitialAds) { "Is interstitial ready for placementId $placementId: $isReady" }
        }

    public fun load(placementId: String) {
        XMediatorLogger.info(Category.interstitialAds) { "Load ad with placementId $placementId" }
        // The load call always runs first; because of &&, the toggle is read only when load
        // returns false, so a false load with the toggle off sends nothing to listeners.
        if (!fullscreenAds.load(placementId) && XMediatorToggles.isResendLoadCallbackEnabled) {
            // no new load was started: resend the existing load result, if any
            fullscreenAds.loadedAd(placementId)?.loadResult?.let {
                eventNotifier.onLoaded(placementId, it)
            }
        }
    }

    public fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.interstitialAds) { "Called #removeListener" }
        eventNotifier.removeListener(listener)
    }

    public fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(Category.interstitialAds) { "Show interstitial for placementId $placementId" }
        // A failed show is reported twice: once as a log line through logShowFailure and once as
        // an onFailedToShow event carrying the same placementId and error. A success sends nothing
        // to listeners from here.
        when (val result = fullscreenAds.show(placementId, activity)) {
            is Either.Error -> {
                logShowFailure(placementId, result.error)
                eventNotifier.onFailedToShow(placementId, result.error)
                error(result.error)
            }
            is Either.Success -> success(result.value)
        }
    }

    public fun isReady(): Boolean = fullscreenAds.isReady().also { isReady ->
        XMediatorLogger.info(Category.interstitialAds) { "Is any interstitial ready: $isReady" }
    }

    public fun show(placementId: String, activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.interstitialAds) { "Show interstitial for placementId $placementId with adSpace: $adSpace" }
        when (val result = fullscreenAds.show(placementId, activity, adSpace)) {
            is Either.Error -> {
                logShowFailure(placementId, result.error)
                eventNotifier.onFailedToShow(placementId, result.error)
                error(result.error)
            }
            is Either.Success -> success(result.value)
        }
    }

    public fun show(activity: Activity) {
        XMediatorLogger.info(Category.interstitialAds) { "Show any interstitial" }
        when (val result = fullscreenAds.show(activity)) {
            is Either.Error -> {
                // This overload has no placementId argument, so the failure is logged and reported
                // to listeners with an empty placement id.
                logShowFailure("", result.error)
                eventNotifier.onFailedToShow("", result.error)
                error(result.error)
            }
            is Either.Success -> success(result.value)
        }
    }

    public fun show(activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.interstitialAds) { "Show any interstitial with adSpace: $adSpace" }
        when (val result = fullscreenAds.show(activity, adSpace)) {
            is Either.Error -> {
                logShowFailure("", result.error)
                eventNotifier.onFailedToShow("", result.error)
                error(result.error)
            }
            is Either.Success -> success(result.value)
        }
    }

    /**
     * Picks the log level from the error: ShowError.Loading logs at info, while NotRequested and
     * every other error log at warning, all with the same message text.
     */
    private fun logShowFailure(placementId: String, showError: ShowError) {
        when (showError) {
            ShowError.NotRequested -> XMediatorLogger.warning(Category.interstitialAds) {
                "Show error for placementId $placementId: $showError"
            }
            ShowError.Loading -> XMediatorLogger.info(Category.interstitialAds) {
                "Show error for placementId $placementId: $showError"
            }
            else -> XMediatorLogger.warning(Category.interstitialAds) { "Show error for placementId $placementId: $showError" }
        }
    }

    public companion object
}
