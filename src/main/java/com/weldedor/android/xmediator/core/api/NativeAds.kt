/*
 * Exposes native ads by keeping one NativeWrapper per placement id in a concurrent map. Load
 * creates and starts a wrapper the first time a placement is seen, and later isReady and show
 * calls look that wrapper up. Events reach listeners through a NativeEventNotifier, including a
 * NotRequested failure when show finds nothing to show.
 */
package com.weldedor.android.xmediator.core.api

import android.view.ViewGroup

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.native_.NativeRenderConfiguration
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.nativeads.NativeEventNotifier
import com.weldedor.android.xmediator.core.nativeads.NativeWrapper
import com.weldedor.android.xmediator.core.nativeads.NativeWrapperFactory

import java.util.concurrent.ConcurrentHashMap

public class NativeAds(
    private val eventNotifier: NativeEventNotifier,
    private val wrapperFactory: NativeWrapperFactory,
) {

    /**
     * onLoaded and onClicked have empty default bodies, so implementers only have to supply
     * onFailedToShow, onShowed and onImpression.
     */
    public interface Listener {

        public fun onLoaded(placementId: String, loadResult: LoadResult) {}

        public fun onFailedToShow(placementId: String, showError: ShowError)

        public fun onShowed(placementId: String)

        public fun onImpression(placementId: String, impressionData: ImpressionData)

        public fun onClicked(placementId: String) {}
    }

    private val wrappers = ConcurrentHashMap<String, NativeWrapper>()

    public fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.nativeAds) { "Called #addListener" }
        eventNotifier.addListener(listener)
    }

    public fun isReady(placementId: String): Boolean {
        // A placement never passed to load has no wrapper and reads as not ready.
        val isReady = wrappers[placementId]?.isReady() ?: false
        XMediatorLogger.info(Category.nativeAds) { "Called #isReady { placement_id: $placementId, is_ready: $isReady" }
        return isReady
    }

    public fun load(placementId: String) {
        XMediatorLogger.info(Category.nativeAds) { "Called #load { placement_id: $placementId" }
        // The factory call and wrapper.load() run only when no wrapper is stored yet. A second
        // load for the same placement reuses the wrapper without loading it again, and nothing
        // here ever removes an entry from the map.
        val wrapper = wrappers[placementId] ?: wrapperFactory.create(placementId).also { wrapper ->
            wrappers[placementId] = wrapper
            wrapper.load()
        }
        // With the toggle on, any stored loadResult is resent to listeners on every load call,
        // whether the wrapper is new or reused.
        if (XMediatorToggles.isResendLoadCallbackEnabled) {
            wrapper.loadResult?.let {
                XMediatorLogger.debug(Category.nativeAds) { "Resending load for placementId $placementId" }
                eventNotifier.onLoaded(placementId, it)
            }
        }
    }

    public fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.nativeAds) { "Called #removeListener" }
        eventNotifier.removeListener(listener)
    }

    public fun show(
        container: ViewGroup,
        placementId: String,
        adRenderConfiguration: NativeRenderConfiguration,
        adSpace: String? = null,
    ) {
        XMediatorLogger.info(Category.nativeAds) { "Called #show { placement_id: $placementId" }
        // The run block fires whenever this chain yields null, which includes a placementId that
        // was never loaded; it then logs a warning and reports ShowError.NotRequested.
        wrappers[placementId]?.show(container, adRenderConfiguration, adSpace)
            ?: run {
                XMediatorLogger.warning(Category.nativeAds) { "Can't show with placement_id: $placementId that was not requested" }
                eventNotifier.onFailedToShow(placementId, ShowError.NotRequested)
            }
    }
}
