/*
 * Defines a full-screen ad strategy: evaluate an opportunity, expose whether it succeeded and at
 * what revenue, then show the chosen ad and report outcomes through the callbacks. Configuration
 * updates can be pushed in between.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.configuration.WildAdsConfig

import android.app.Activity

internal interface IFullScreenAdStrategy {
    val NAME: AdStrategy
    val revenue: Double

    fun onConfigurationChanged(newConfig: WildAdsConfig)
    fun evaluateStrategy(adOpportunity: AdOpportunityParams)
    fun isSuccessfulState(): Boolean

    fun show(
        determinePresentingActivity: () -> Activity,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?, AdOpportunityParams) -> Unit
    )
}
