/*
 * Describes how one ad unit should behave in a simulated load and show, decoded through
 * kotlinx.serialization with a custom serializer for its ad type. Each field is nullable so an
 * explicit JSON null decodes, and the fallback methods turn those nulls into concrete values.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.AdTypeSerializer
import kotlinx.serialization.Serializable

@Serializable
data class WildAdUnitConfig(
    val adUnitId: String,
    @Serializable(with = AdTypeSerializer::class)
    val adType: AdType,
    val revenue: Double? = null,
    val isEnabled: Boolean? = true,
    val isPlayable: Boolean? = false,
    val networkName: String? = "testNetwork",
    val loadDelayMs: Long? = 100,
    val shouldDelayLoad: Boolean? = true,
    val shouldFailLoad: Boolean? = false,
    val showDelayMs: Long? = 100,
    val shouldDelayShow: Boolean? = true,
    val shouldFailShow: Boolean? = false
){
    /**
     * A null from JSON falls back to the same value as the constructor default.
     */
    fun isEnabledWithFallback(): Boolean = isEnabled ?: true
    fun isPlayableWithFallback(): Boolean = isPlayable ?: false
    /**
     * Revenue defaults to null, so an absent or null revenue both resolve to 1.0 here.
     */
    fun revenueWithFallback(): Double = revenue ?: 1.0
    fun networkNameWithFallback(): String = networkName ?: "testNetwork"
    fun loadDelayMsWithFallback(): Long = loadDelayMs ?: 100
    fun shouldDelayLoadWithFallback(): Boolean = shouldDelayLoad ?: true
    fun shouldFailLoadWithFallback(): Boolean = shouldFailLoad ?: false
    fun showDelayMsWithFallback(): Long = showDelayMs ?: 100
    fun shouldDelayShowWithFallback(): Boolean = shouldDelayShow ?: true
    fun shouldFailShowWithFallback(): Boolean = shouldFailShow ?: false
}
