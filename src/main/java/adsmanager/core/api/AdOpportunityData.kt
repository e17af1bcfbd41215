package adsmanager.core.api

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.strategies.AdStrategy

/**
 * What the SDK tells the game about one show opportunity: handed to every show callback and
 * delegate event.
 */
data class AdOpportunityData(
    val mediationId: MediationId,
    val revenue: Double,
    val placementId: String,
    val placementAdType: AdType,
    val opportunityId: String,
    val impressionStrategy: AdStrategy,
    val cachedInterstitialAdInfos: List<WildAdInfo>,
    val cachedRewardedAdInfos: List<WildAdInfo>,
    val displayedAdInfos: List<WildAdInfo>,
)
