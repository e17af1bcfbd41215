/*
 * Defines the callbacks that fullscreen ad types send to apps, each keyed by placementId.
 */
package com.weldedor.android.xmediator.core.api

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError

interface FullscreenListener {
    fun onLoaded(placementId: String, loadResult: LoadResult) {}
    /**
     * This, onDismissed and onShowed have no default body, so every implementer must supply them.
     */
    fun onFailedToShow(placementId: String, showError: ShowError)
    fun onImpression(placementId: String, impressionData: ImpressionData) {}
    fun onDismissed(placementId: String)
    fun onShowed(placementId: String)
    fun onClicked(placementId: String) {}
}
