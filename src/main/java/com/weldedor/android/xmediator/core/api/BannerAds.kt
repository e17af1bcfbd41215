/*
 * Manages banners by placementId. create builds a BannerWrapper through the factory, starts its
 * first load and keeps it in a concurrent map, and every other call looks the wrapper up there.
 * Calls for a placement that was never created log a warning and either do nothing or return null
 * or false. Two toggles shape the flow: one re-emits an existing loadResult to listeners on a
 * repeated create or load, and the other lets load start a new wrapper load. This class never
 * removes map entries.
 */
package com.weldedor.android.xmediator.core.api

import android.view.View
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.banner.BannerEventNotifier
import com.weldedor.android.xmediator.core.banner.BannerWrapper
import com.weldedor.android.xmediator.core.banner.BannerWrapperFactory
import java.util.concurrent.ConcurrentHashMap

class BannerAds internal constructor(
    private val eventNotifier: BannerEventNotifier,
    private val wrapperFactory: BannerWrapperFactory,
) {
    /**
     * Keyed by placementId, with at most one wrapper per id, because create returns early when an
     * entry already exists.
     */
    private val wrappers: ConcurrentHashMap<String, BannerWrapper> = ConcurrentHashMap()

    /**
     * Only onImpression must be implemented; onLoaded and onClicked default to doing nothing.
     */
    interface Listener {
        fun onLoaded(placementId: String, loadResult: LoadResult) {
        }

        fun onImpression(placementId: String, impressionData: ImpressionData)

        fun onClicked(placementId: String) {
        }
    }

    fun create(placementId: String, size: Banner.Size) {
        XMediatorLogger.info(Category.bannerAds) { "Creating with placementId $placementId, size: $size" }
        val bannerWrapper = wrappers[placementId]
        if (bannerWrapper != null) {
            XMediatorLogger.warning(Category.bannerAds) { "Duplicate creation of banner with placementId $placementId" }
            if (XMediatorToggles.isResendLoadCallbackEnabled) {
                // Resend current loadResult instead if there is one
                val loadResult = wrappers[placementId]?.loadResult
                if (loadResult != null) {
                    eventNotifier.onLoaded(placementId, loadResult)
                }
            }
            return
        }

        // The wrapper starts loading before it is stored, so every entry that reaches the map has
        // already had load called.
        val wrapper = wrapperFactory.create(placementId, size)
        wrapper.load()
        wrappers[placementId] = wrapper
    }

    fun load(placementId: String) {
        // If there is already a loadResult, emit onLoaded again
        if (XMediatorToggles.isResendLoadCallbackEnabled) {
            val loadResult = wrappers[placementId]?.loadResult
            if (loadResult != null) {
                eventNotifier.onLoaded(placementId, loadResult)
            }
        }

        // With reloading off, load does only the resend above and never touches the wrapper.
        if (XMediatorToggles.isAllowBannerReloadingEnabled) {
            XMediatorLogger.info(Category.bannerAds) { "Manual load with placementId $placementId" }

            val wrapper = wrappers[placementId]
            if (wrapper == null) {
                XMediatorLogger.warning(Category.bannerAds) { "Can't load banner with placementId $placementId that was not requested" }
                return
            }

            wrapper.load()
        }
    }

    fun getView(placementId: String): View? {
        XMediatorLogger.debug(Category.bannerAds) { "Called #getView of banner with placementId $placementId" }
        val wrapper = wrappers[placementId]
        if (wrapper == null) XMediatorLogger.warning(Category.bannerAds) { "Can't get view of banner with placementId $placementId that was not requested" }
        // Null both for placements that were never created and whenever the wrapper itself has no
        // view.
        return wrapper?.view
    }

    fun isReady(placementId: String): Boolean {
        val wrapper = wrappers[placementId]
        // Unknown placements count as not ready instead of failing.
        val isReady = wrapper?.isReady() ?: false
        XMediatorLogger.info(Category.bannerAds) { "Is banner ready for placementId $placementId: $isReady" }
        return isReady
    }

    fun setAdSpace(placementId: String, adSpace: String?) {
        XMediatorLogger.debug(Category.bannerAds) { "Called #setAdSpace with placementId $placementId and adSpace $adSpace" }
        val wrapper = wrappers[placementId]
        if (wrapper == null) {
            XMediatorLogger.warning(Category.bannerAds) { "Attempted to set ad space for banner with placementId $placementId that was not requested" }
            return
        }
        // A null adSpace is stored as given.
        wrapper.adSpace = adSpace
    }

    fun addListener(listener: Listener) {
        XMediatorLogger.debug(Category.bannerAds) { "Called #addListener" }
        eventNotifier.addListener(listener)
    }

    fun removeListener(listener: Listener) {
        XMediatorLogger.debug(Category.bannerAds) { "Called #removeListener" }
        eventNotifier.removeListener(listener)
    }
}
