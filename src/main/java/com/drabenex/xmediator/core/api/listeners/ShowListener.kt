package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * Responsible for receiving the show result.
 */
interface ShowListener {
    /**
     * Called if the ad was successfully shown
     */
    fun onShowed()

    /**
     * Called if the ad was clicked.
     */
    fun onClicked() {
    }

    /**
     * Called if an error occurred during show
     */
    fun onFailedToShow(showError: ShowError)

    /**
     * Called after display finishes and it's over
     */
    fun onDismissed()

    /**
     * Called if the impression is successfully shown
     *
     * @param impressionData the impression data
     */
    fun onImpression(impressionData: ImpressionData) {
    }
}
