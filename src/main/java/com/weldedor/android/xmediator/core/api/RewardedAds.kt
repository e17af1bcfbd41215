/*
 * Puts logging and listener notification around a generic fullscreen ad engine that is specialised
 * to Rewarded ads. Each public call first logs through XMediatorLogger and then hands off to the
 * FullscreenAds instance. A failed show is routed to the FullscreenEventNotifier, so listeners
 * receive onFailedToShow and the caller sees no return value or exception. Listeners register on
 * that same notifier, and load can replay an already loaded result to them when a toggle allows
 * it. Log messages are built by companion helpers inside lambdas, so the text is only formed if
 * the logger runs the lambda.
 */
package com.weldedor.android.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.fullscreen.FullscreenAds
import com.weldedor.android.xmediator.core.fullscreen.FullscreenEventNotifier
import com.weldedor.android.xmediator.core.internal.MessageFormatter

/**
 * Holds no state of its own; the notifier keeps the listeners and the FullscreenAds instance keeps
 * ad state, so every method is a thin logged delegation.
 */
class RewardedAds(
    private val eventNotifier: FullscreenEventNotifier<Listener>,
    private val rewardedAds: FullscreenAds<Rewarded>
) {

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.rewardedAds) { addListenerMessage() }
        eventNotifier.addListener(listener)
    }

    fun isAdSpaceCapped(adSpace: String): Boolean {
        // The ad type is fixed to REWARDED, so capping is only checked for this ad type within the
        // given ad space.
        val isCapped = rewardedAds.isCapped(AdType.REWARDED, adSpace)
        XMediatorLogger.info(Category.rewardedAds) { isCappedMessage(adSpace, isCapped) }
        return isCapped
    }

    fun isReady(): Boolean {
        // Takes no placement; the logged message reports the result as whether any rewarded ad is
        // ready.
        val isAnyReady = rewardedAds.isReady()
        XMediatorLogger.info(Category.rewardedAds) { isAnyReadyMessage(isAnyReady) }
        return isAnyReady
    }

    fun isReady(placementId: String): Boolean {
        val isReady = rewardedAds.isReady(placementId)
        XMediatorLogger.info(Category.rewardedAds) { isReadyMessage(placementId, isReady) }
        return isReady
    }

    fun load(placementId: String) {
        XMediatorLogger.info(Category.rewardedAds) { loadPlacementMessage(placementId) }

        // When no new load was started, optionally re-notify the already loaded result
        if (!rewardedAds.load(placementId)) {
            // The replay is skipped entirely unless this global toggle is on, so listeners
            // otherwise hear nothing from a repeated load call.
            if (XMediatorToggles.isResendLoadCallbackEnabled) {
                // If no loaded ad exists for the placement, or it has no loadResult, the safe
                // calls yield null and no callback is sent.
                rewardedAds.loadedAd(placementId)?.loadResult?.let {
                    eventNotifier.onLoaded(placementId, it)
                }
            }
        }
    }

    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.rewardedAds) { removeListenerMessage() }
        eventNotifier.removeListener(listener)
    }

    /**
     * On failure the error is both logged and sent to listeners; on success nothing is done here.
     */
    fun show(activity: Activity) {
        XMediatorLogger.info(Category.rewardedAds) { showAnyMessage() }

        when (val result = rewardedAds.show(activity)) {
            is Either.Error -> {
                val error = result.error
                logShowError(error = error)
                // No placement is known in this overload, so the notifier gets the same blank id
                // that logShowError uses by default.
                eventNotifier.onFailedToShow("", error)
            }

            is Either.Success -> {}
        }
    }

    fun show(activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.rewardedAds) { showAnyAdSpaceMessage(adSpace) }

        // Same flow as show(activity), but the ad space is passed through to the engine and
        // written into the log.
        when (val result = rewardedAds.show(activity, adSpace)) {
            is Either.Error -> {
                val error = result.error
                logShowError(error = error)
                eventNotifier.onFailedToShow("", error)
            }

            is Either.Success -> {}
        }
    }

    fun show(placementId: String, activity: Activity) {
        XMediatorLogger.info(Category.rewardedAds) { showPlacementMessage(placementId) }

        when (val result = rewardedAds.show(placementId, activity)) {
            is Either.Error -> {
                val error = result.error
                // The real placement id is passed here, so both the log line and the listener
                // callback name the placement that failed.
                logShowError(placementId, error)
                eventNotifier.onFailedToShow(placementId, error)
            }

            is Either.Success -> {}
        }
    }

    fun show(placementId: String, activity: Activity, adSpace: String) {
        XMediatorLogger.info(Category.rewardedAds) { showWithAdSpaceMessage(placementId, adSpace) }

        when (val result = rewardedAds.show(placementId, activity, adSpace)) {
            is Either.Error -> {
                val error = result.error
                logShowError(placementId, error)
                eventNotifier.onFailedToShow(placementId, error)
            }

            is Either.Success -> {}
        }
    }

    /**
     * Adds a reward callback to the FullscreenListener callbacks; listeners are registered through
     * addListener.
     */
    interface Listener : FullscreenListener {

        fun onEarnedReward(placementId: String)
    }

    internal companion object {

        private fun loadPlacementMessage(placementId: String) =
            MessageFormatter.format("Load ad with placementId ", placementId)

        private fun showPlacementMessage(placementId: String) =
            MessageFormatter.format("Show rewarded for placementId ", placementId)

        private fun showAnyAdSpaceMessage(adSpace: String) =
            MessageFormatter.format("Show any rewarded with adSpace: ", adSpace)

        /**
         * This helper and the two below produce the same text; the only difference between the
         * cases is the log level chosen in logShowError.
         */
        private fun showFailureMessage(placementId: String, error: ShowError) =
            "Show error for placementId $placementId: $error"

        private fun addListenerMessage() =
            "Called #addListener"

        private fun removeListenerMessage() =
            "Called #removeListener"

        private fun showAnyMessage() =
            "Show any rewarded"

        private fun isAnyReadyMessage(isReady: Boolean) =
            "Is any rewarded ready: $isReady"

        private fun isReadyMessage(placementId: String, isReady: Boolean) =
            "Is rewarded ready for placementId $placementId: $isReady"

        private fun loadingErrorMessage(placementId: String, error: ShowError) =
            "Show error for placementId $placementId: $error"

        private fun notRequestedMessage(placementId: String, error: ShowError) =
            "Show error for placementId $placementId: $error"

        private fun isCappedMessage(adSpace: String, isCapped: Boolean) =
            "Is rewarded adSpace $adSpace capped?: $isCapped"

        private fun showWithAdSpaceMessage(placementId: String, adSpace: String) =
            "Show rewarded for placementId $placementId with adSpace: $adSpace"

        /**
         * Chooses the log level by error: NotRequested and any unmatched error are logged as
         * warnings, and Loading is logged only as info. The placement id defaults to blank for the
         * show overloads that have none.
         */
        private fun logShowError(placementId: String = "", error: ShowError) {
            when (error) {
                ShowError.NotRequested -> XMediatorLogger.warning(Category.rewardedAds) {
                    notRequestedMessage(placementId, error)
                }

                ShowError.Loading -> XMediatorLogger.info(Category.rewardedAds) {
                    loadingErrorMessage(placementId, error)
                }

                else -> XMediatorLogger.warning(Category.rewardedAds) {
                    showFailureMessage(placementId, error)
                }
            }
        }
    }
}
