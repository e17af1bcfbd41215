package adsmanager.core.api

import java.util.Date

/**
 * What the game tells the SDK about the player. Every entry of [toDictionary] is sent as
 * user_metadata_<key> in the config request and on every analytics event.
 */
interface IWildAdsMetadata {
    val payingUser: Boolean
    fun setPayingUser(payingUser: Boolean)
    fun setIapTotalSpendUSDCents(cents: Int)
    fun setPlayerFunnelStep(step: String?)
    fun setPlayerCreationDate(date: Date?)
    fun setSegmentName(name: String?)
    fun setPlayerSegment(segment: Map<String, String>)

    /** Removes the custom values; the player fields above stay. */
    fun removeAll()
    fun set(value: String, key: String)
    fun setBool(value: Boolean, key: String)
    fun setInt(value: Int, key: String)
    fun setDouble(value: Double, key: String)
    fun setDate(value: Date, key: String)
    fun toDictionary(): Map<String, String>
}
