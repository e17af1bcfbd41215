package com.drabenex.xmediator.core.api.listeners

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults

/**
 * Responsible for receiving the loading result
 */
interface LoadListener {
    /**
     * Called if the ad was successfully loaded
     */
    fun onLoaded(loadResult: LoadResult)

    /**
     * Called if an error occurred during loading
     */
    fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult)

    /**
     * Called if the pre-bidding phase was finished and results are available
     *
     * @param result the pre-bidding phase result
     */
    @Suppress("UNUSED_PARAMETER")
    @Deprecated("This callback is deprecated and will be removed in a future release")
    fun onPrebiddingFinished(result: PrebiddingResults) = Unit
}
