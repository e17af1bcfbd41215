package adsmanager.core.mediation.levelplay

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo

import com.unity3d.mediation.LevelPlayAdInfo

/** The LevelPlay twin of MaxAd.getWildAdInfo. */
fun LevelPlayAdInfo.getWildAdInfo(adType: AdType): WildAdInfo =
    WildAdInfo(
        mediationId = MediationId.LEVEL_PLAY,
        adNetworkName = adNetwork,
        adNetwork = AdNetwork.fromString(adNetwork),
        revenue = revenue,
        precision = precision,
        adUnitId = adUnitId,
        adType = adType,
    )
