/*
 * Holds the serializable ad configuration and resolves the settings for each placement by passing
 * that placement's entry in the interstitial, rewarded or banner map through toConfig, together
 * with the matching global config. Single lookups fall back to the global config when a placement
 * has no entry. The bulk getters convert every map entry in the same way. Cache settings resolve
 * to cacheConfig first, then to a config built from cacheStrategy, then to defaults.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import kotlinx.serialization.Serializable

@Serializable
data class WildAdsConfig(
    val mediation: MediationId,
    val logLevel: LogLevel = LogLevel.ERROR,
    val cacheStrategy: CacheStrategy? = null,
    val cacheConfig: CacheConfig? = null,
    val autoCacheAds: Boolean = true,
    val trackSingularRevenue: Boolean = true,
    val trackFirebaseAnalytics: Boolean = true,
    val analyticsBlacklist: List<String> = emptyList(),
    val analyticsLibSuffixList: List<String> = emptyList(),
    val memoryConfig: MemoryConfig = MemoryConfig(enabled = false),
    val bidFloorConfig: BidFloorConfig = BidFloorConfig(enabled = false),

    // providers
    val levelPlayConfig: LevelPlayConfig? = null,
    val maxConfig: MaxConfig? = null,
    val x3mConfig: X3MConfig? = null,
    val testMediationConfig: WildMediationConfig? = null,

    // placement configs
    val globalInterstitialPlacementConfig: InterstitialPlacementConfig = InterstitialPlacementConfig(),
    val globalRewardedPlacementConfig: RewardedPlacementConfig = RewardedPlacementConfig(),
    val globalBannerPlacementConfig: BannerPlacementConfig = BannerPlacementConfig(),

    val interstitialPlacementConfigs: Map<String, NullableInterstitialPlacementConfig> = emptyMap(),
    val rewardedPlacementConfigs: Map<String, NullableRewardedPlacementConfig> = emptyMap(),
    val bannerPlacementConfigs: Map<String, NullableBannerPlacementConfig> = emptyMap()
) {
    /**
     * Uses LevelPlay mediation and default settings; test mode switches logging to debug.
     */
    constructor(isTestMode: Boolean = false) : this(
        mediation = MediationId.LEVEL_PLAY,
        logLevel = if (isTestMode) LogLevel.DEBUG else LogLevel.ERROR
    )

    /**
     * Any adType other than INTERSTITIAL is looked up in the rewarded map and its global config. A
     * placement missing from the map, for example "menu" when only "level_end" is listed, returns
     * the global config object itself.
     */
    internal fun getFullscreenSpecificConfig(
        placement: String,
        adType: AdType,
    ): IFullScreenPlacementConfig {
        return when (adType) {
            AdType.INTERSTITIAL ->
                interstitialPlacementConfigs[placement]?.toConfig(globalInterstitialPlacementConfig)
                    ?: globalInterstitialPlacementConfig

            else -> rewardedPlacementConfigs[placement]?.toConfig(
                globalRewardedPlacementConfig
            )
                ?: globalRewardedPlacementConfig
        }
    }

    /**
     * A placement with no banner entry gets globalBannerPlacementConfig unchanged.
     */
    internal fun getSpecificBannerConfig(
        placement: String,
    ): IBannerPlacementConfig {
        return bannerPlacementConfigs[placement]?.toConfig(
            globalBannerPlacementConfig
        ) ?: globalBannerPlacementConfig
    }

    /**
     * Only placements listed in the override map appear in the result, and no global entry is
     * added, so an empty map yields an empty result. Non-interstitial types again use the rewarded
     * map.
     */
    internal fun getFullscreenSpecificConfigs(adType: AdType): Map<String, IFullScreenPlacementConfig> {
        return when (adType) {
            AdType.INTERSTITIAL ->
                interstitialPlacementConfigs.mapValues { (_, v) ->
                    v.toConfig(globalInterstitialPlacementConfig)
                }

            else -> rewardedPlacementConfigs.mapValues { (_, v) ->
                v.toConfig(
                    globalRewardedPlacementConfig
                )
            }
        }
    }

    /**
     * Keys match bannerPlacementConfigs exactly, so an unlisted placement has no key here.
     */
    internal fun getSpecificBannerConfigs(): Map<String, BannerPlacementConfig> {
        return bannerPlacementConfigs.mapValues { (_, v) ->
            v.toConfig(globalBannerPlacementConfig)
        }
    }

    /**
     * If both cacheConfig and cacheStrategy are set, cacheStrategy is ignored. If only
     * cacheStrategy is set, it is wrapped in an otherwise default CacheConfig.
     */
    internal fun effectiveCacheConfig(): CacheConfig =
        cacheConfig ?: cacheStrategy?.let { CacheConfig(strategy = it) } ?: CacheConfig()
}
