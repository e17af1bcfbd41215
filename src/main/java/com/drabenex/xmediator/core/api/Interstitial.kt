package com.drabenex.xmediator.core.api

import android.app.Activity

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.ExpirationListener
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.weldedor.android.xmediator.core.internal.AdFormat
import com.weldedor.android.xmediator.core.internal.FullscreenAd
import com.weldedor.android.xmediator.core.internal.FullscreenAdFactory
import com.weldedor.android.xmediator.core.internal.InitializationStatus

/**
 * Ad type used to show full-screen image & video ads.
 * Use [create] method to get an instance of this class.
 */
public class Interstitial internal constructor(
    private val fullscreenAd: FullscreenAd,
) {
    /** A listener that can be registered to receive notifications of ad life cycle events. */
    @Suppress("MemberVisibilityCanBePrivate")
    public var listener: Listener?
        get() = fullscreenAd.loadListener as? Listener
        /**
         * Sets the interstitial ad listener.
         * @param listener the listener to set.
         */
        set(listener) {
            // The same object receives both load and show events, and null clears both. The getter
            // reads only the load slot, so it returns null if that slot holds a listener that is
            // not an Interstitial.Listener.
            fullscreenAd.loadListener = listener
            fullscreenAd.showListener = listener
        }

    /**
     * A listener that can be registered to receive notifications of ad expiration.
     */
    @Suppress("unused")
    internal var expirationListener: ExpirationListener?
        get() = fullscreenAd.expirationListener
        /**
         * Sets the expiration ad listener.
         * @param value the listener to set.
         */
        set(value) {
            // Expiration events go to this separate slot, which the public listener setter never
            // touches.
            fullscreenAd.expirationListener = value
        }

    /**
     * Free resources owned by this ad.
     */
    public fun destroy() {
        fullscreenAd.destroy()
    }

    /**
     * Return true if ad is ready to show, false otherwise
     *
     * @see load
     */
    public fun isReady(): Boolean = fullscreenAd.isReady()

    /**
     * Load next interstitial ad.
     * @see [Interstitial.isReady]
     * @param customProperties custom properties to be sent on each ad network
     */
    @JvmOverloads
    public fun load(customProperties: CustomProperties = CustomProperties()) {
        // With the default argument each call gets a new CustomProperties, and @JvmOverloads also
        // gives Java callers a no-argument load().
        fullscreenAd.load(customProperties)
    }

    /**
     * Show a previously loaded interstitial ad if available.
     * @see [Interstitial.isReady]
     * @param activity the [Activity] in the content view of which you will display the ad.
     */
    public fun show(activity: Activity) {
        // Passing null means no ad space is given for capping on this show.
        fullscreenAd.show(activity, null)
    }

    /**
     * Show next interstitial ad if available.
     * @see [Interstitial.isReady]
     * @param activity the [Activity] in the content view of which you will display the ad.
     * @param adSpace the ad space used for capping.
     */
    public fun show(activity: Activity, adSpace: String) {
        fullscreenAd.show(activity, adSpace)
    }

    /**
     * Returns true if the ad is capped, false otherwise
     *
     * @param adSpace: ad space to consult the capping
     */
    public fun isAdSpaceCapped(adSpace: String): Boolean = fullscreenAd.isAdSpaceCapped(adSpace)

    /**
     * Listener that can be registered to receive ad load / show events for interstitial ads.
     */
    public interface Listener : LoadListener, ShowListener

    public companion object {
        /**
         * Use Interstitial#create(String) instead
         *
         */
        @JvmStatic
        @JvmOverloads
        @Deprecated(
            message = "Use create(placementId) instead.",
            replaceWith = ReplaceWith("create(placementId)")
        )
        public fun create(
            @Suppress("UNUSED_PARAMETER")
            activity: Activity,
            placementId: String,
            test: Boolean = false,
            @Suppress("UNUSED_PARAMETER")
            verbose: Boolean = false,
        ): Interstitial = create(placementId)

        /**
         * Creates an interstitial ad for the given placement id.
         * Use load and show methods to load the ad content.
         *
         * @param placementId the placement id.
         */
        @JvmStatic
        public fun create(placementId: String): Interstitial {
            // check throws IllegalStateException with this message when initialization has not
            // completed, so no FullscreenAd is built before XMediator.initialize().
            check(InitializationStatus(0).isInitialized.invoke()) {
                "XMediator has not been initialized yet." +
                    " Make sure to call XMediator.initialize()"
            }
            // The request type and the format are both fixed to interstitial, and the placement id
            // is passed on unchanged.
            return Interstitial(FullscreenAdFactory.create(AdType.INTERSTITIAL, AdFormat.Fullscreen.Interstitial, placementId))
        }
    }
}
