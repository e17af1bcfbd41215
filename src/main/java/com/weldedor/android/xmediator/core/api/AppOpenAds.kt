/*
 * Exposes app-open ad operations as a thin layer that logs each call and then hands the work to a
 * shared FullscreenAds instance, which does the loading, showing, readiness checks and capping
 * checks. Listeners are registered on a FullscreenEventNotifier, and this class also pushes two
 * events of its own through it. It sends a repeated onLoaded when a load request does not start a
 * new load and the resend toggle is on. It sends onFailedToShow whenever a show attempt returns an
 * error, after logging that error at a level chosen by its kind.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.AppOpen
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
 * The constructor is internal, so apps cannot build one themselves; both collaborators are
 * supplied from inside this module.
 */
class AppOpenAds internal constructor(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val fullscreenAds: FullscreenAds<AppOpen>,
) {

    /**
     * Adds no callbacks; it keeps FullscreenListener's set, so implementers must still supply
     * onFailedToShow, onDismissed and onShowed.
     */
    interface Listener : FullscreenListener

    fun load(placementId: String) {
        XMediatorLogger.info(Category.appOpenAds) { loadMessage(placementId) }
        // When the returned flag is true, a load is running for this placement and nothing is
        // resent here.
        val isPlacementLoading = fullscreenAds.load(placementId)
        if (!isPlacementLoading && XMediatorToggles.isResendLoadCallbackEnabled) {
            // Resend current loadResult instead if there is one
            val loadResult = fullscreenAds.loadedAd(placementId)?.loadResult
            // If the placement has no loaded ad or no loadResult, listeners get no extra callback.
            if (loadResult != null) {
                eventNotifier.onLoaded(placementId, loadResult)
            }
        }
    }

    fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(Category.appOpenAds) { showMessage(placementId) }
        // On success nothing more happens here; on error the failure is logged and then sent to
        // listeners as onFailedToShow under the same placementId.
        when (val result = fullscreenAds.show(placementId, activity)) {
            is Either.Success -> success(result.value)
            is Either.Error -> {
                val e = result.error
                logShowError(placementId, e)
                eventNotifier.onFailedToShow(placementId, e)
                error(e)
            }
        }
    }

    fun show(placementId: String, activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.appOpenAds) { showWithAdSpaceMessage(adSpace, placementId) }
        // Same flow as the two-argument show, with adSpace passed on to FullscreenAds and included
        // in the start log.
        when (val result = fullscreenAds.show(placementId, activity, adSpace)) {
            is Either.Success -> success(result.value)
            is Either.Error -> {
                val e = result.error
                logShowError(placementId, e)
                eventNotifier.onFailedToShow(placementId, e)
                error(e)
            }
        }
    }

    fun show(activity: Activity) {
        XMediatorLogger.info(Category.appOpenAds) { showAnyMessage() }
        // No placement is named, so FullscreenAds picks the ad; a failure is logged and reported
        // to listeners with an empty placementId.
        when (val result = fullscreenAds.show(activity)) {
            is Either.Success -> success(result.value)
            is Either.Error -> {
                val e = result.error
                logShowError("", e)
                eventNotifier.onFailedToShow("", e)
                error(e)
            }
        }
    }

    fun show(activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.appOpenAds) { showWithAdSpaceAnyMessage(adSpace) }
        // Combines the any-placement show with an adSpace; failures are reported under an empty
        // placementId, as in show(activity).
        when (val result = fullscreenAds.show(activity, adSpace)) {
            is Either.Success -> success(result.value)
            is Either.Error -> {
                val e = result.error
                logShowError("", e)
                eventNotifier.onFailedToShow("", e)
                error(e)
            }
        }
    }

    fun isReady(placementId: String): Boolean {
        // The value is computed before logging, so the log records exactly what is returned.
        val ready = fullscreenAds.isReady(placementId)
        XMediatorLogger.info(Category.appOpenAds) { readyMessage(placementId, ready) }
        return ready
    }

    fun isReady(): Boolean {
        val ready = fullscreenAds.isReady()
        XMediatorLogger.info(Category.appOpenAds) { anyReadyMessage(ready) }
        return ready
    }

    fun isAdSpaceCapped(adSpace: String): Boolean {
        // The ad type is fixed to APP_OPEN; only the adSpace varies between calls.
        val isCapped = fullscreenAds.isCapped(AdType.APP_OPEN, adSpace)
        XMediatorLogger.info(Category.appOpenAds) { adSpaceCappedMessage(adSpace, isCapped) }
        return isCapped
    }

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.appOpenAds) { addListenerMessage() }
        eventNotifier.addListener(listener)
    }

    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.appOpenAds) { removeListenerMessage() }
        eventNotifier.removeListener(listener)
    }

    /**
     * Message builders called inside the lambdas passed to XMediatorLogger.
     */
    private companion object {
        fun loadMessage(placementId: String) = "Load ad with placementId $placementId"
        fun showMessage(placementId: String) = "Show app open for placementId $placementId"
        fun showAnyMessage() = "Show any app open"
        fun showWithAdSpaceAnyMessage(adSpace: String) = "Show any app open with adSpace: $adSpace"
        fun showWithAdSpaceMessage(adSpace: String, placementId: String) = "Show app open for placementId $placementId with adSpace: $adSpace"
        fun addListenerMessage() = "Called #addListener"
        fun removeListenerMessage() = "Called #removeListener"
        fun anyReadyMessage(ready: Boolean) = "Is any app open ready: $ready"
        fun readyMessage(placementId: String, ready: Boolean) = "Is app open ready for placementId $placementId: $ready"

        /**
         * These three builders produce identical text; only the log level picked in logShowError
         * differs.
         */
        fun showFailedMessage(placementId: String, e: ShowError) = "Show error for placementId $placementId: $e"
        fun notRequestedErrorMessage(placementId: String, e: ShowError) = "Show error for placementId $placementId: $e"
        fun loadingErrorMessage(placementId: String, e: ShowError) = "Show error for placementId $placementId: $e"
        fun adSpaceCappedMessage(adSpace: String, isCapped: Boolean) = "Is app open adSpace $adSpace capped?: $isCapped"

        fun logShowError(placementId: String, e: ShowError) {
            // NotRequested logs a warning, Loading logs at info, and any other ShowError falls
            // through to a warning.
            when (e) {
                ShowError.NotRequested -> XMediatorLogger.warning(Category.appOpenAds) { notRequestedErrorMessage(placementId, e) }
                ShowError.Loading -> XMediatorLogger.info(Category.appOpenAds) { loadingErrorMessage(placementId, e) }
                else -> XMediatorLogger.warning(Category.appOpenAds) { showFailedMessage(placementId, e) }
            }
        }
    }
}
