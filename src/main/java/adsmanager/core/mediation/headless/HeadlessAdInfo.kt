package adsmanager.core.mediation.headless

import adsmanager.core.api.AdNetwork
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.WildAdInfo

/** The info of an ad the test unit [config] "loads": its network, revenue, unit id and type. */
fun getWildAdInfo(config: WildAdUnitConfig): WildAdInfo = WildAdInfo(
    mediationId = MediationId.HEADLESS,
    adNetworkName = config.networkNameWithFallback(),
    adNetwork = AdNetwork.fromString(config.networkNameWithFallback()),
    revenue = config.revenueWithFallback(),
    adUnitId = config.adUnitId,
    adType = config.adType,
)
