/*
 * Holds serializable settings for a simulated mediation setup, with every field nullable and
 * defaulting to null. Each WithFallback method resolves one field, substituting a fixed value when
 * it is null: no failure, no delay, a 2000 ms delay length, and one ad unit per ad type keyed by
 * its own id.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class WildMediationConfig(
    val shouldFailInit: Boolean? = null,
    val shouldDelayInit: Boolean? = null,
    val initDelayMs: Long? = null,
    val rewardedAdUnits: Map<String, WildAdUnitConfig>? = null,
    val interstitialAdUnits: Map<String, WildAdUnitConfig>? = null,
    val bannerAdUnits: Map<String, WildAdUnitConfig>? = null,
) {

    fun shouldFailInitWithFallback(): Boolean {
        return shouldFailInit ?: false
    }

    fun shouldDelayInitWithFallback(): Boolean {
        return shouldDelayInit ?: false
    }

    fun initDelayMsWithFallback(): Long {
        // The default applies only when initDelayMs is null; it is returned whatever
        // shouldDelayInit says.
        return initDelayMs ?: 2000L
    }

    fun rewardedAdUnitsWithFallback(): Map<String, WildAdUnitConfig> {
        // An empty but non-null map is returned as is, not replaced by the default unit; the same
        // holds for interstitial and banner units.
        return rewardedAdUnits
            ?: mapOf(
                "rewardedAdId" to
                    WildAdUnitConfig(
                        adUnitId = "rewardedAdId",
                        adType = AdType.REWARDED
                    )
            )
    }

    fun interstitialAdUnitsWithFallback(): Map<String, WildAdUnitConfig> {
        return interstitialAdUnits
            ?: mapOf(
                "interstitialAdId" to
                    WildAdUnitConfig(
                        adUnitId = "interstitialAdId",
                        adType = AdType.INTERSTITIAL
                    )
            )
    }

    fun bannerAdUnitsWithFallback(): Map<String, WildAdUnitConfig> {
        return bannerAdUnits
            ?: mapOf(
                "bannerAdId" to
                    WildAdUnitConfig(
                        adUnitId = "bannerAdId",
                        adType = AdType.BANNER
                    )
            )
    }

    companion object {
        /**
         * All fields are null here, so every fallback method returns its default.
         */
        val DEFAULT = WildMediationConfig()
    }
}
