/*
 * Keeps player fields and the game's custom values in two insertion-ordered maps guarded by the
 * instance's monitor. toDictionary copies both into a new map, fields first, so a custom key equal
 * to a field key wins.
 */
package adsmanager.core.api

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The shared metadata instance. Dates are written as ISO 8601 UTC; a player segment entry is
 * written as player_segment_<key>. Unset player fields are left out.
 */
class WildAdsMetadata : IWildAdsMetadata {
    private val fields = LinkedHashMap<String, String>()
    private val custom = LinkedHashMap<String, String>()

    /**
     * Read without the lock and written only inside the synchronized setPayingUser, which also
     * stores paying_user; that key is absent from the dictionary until the first call.
     */
    @Volatile
    override var payingUser: Boolean = false
        private set

    @Synchronized
    override fun setPayingUser(payingUser: Boolean) {
        this.payingUser = payingUser
        fields["paying_user"] = payingUser.toString()
    }

    override fun setIapTotalSpendUSDCents(cents: Int) = setField("iap_total_spend_usd_cents", cents.toString())

    override fun setPlayerFunnelStep(step: String?) = setField("player_funnel_step", step)

    override fun setPlayerCreationDate(date: Date?) = setField("player_creation_date", date?.let(::format))

    override fun setSegmentName(name: String?) = setField("segment_name", name)

    @Synchronized
    override fun setPlayerSegment(segment: Map<String, String>) {
        // Old segment keys are dropped first, so a new segment replaces the last one: {tier=a}
        // then {region=b} leaves only player_segment_region.
        fields.keys.removeAll { it.startsWith(SEGMENT_PREFIX) }
        segment.forEach { (key, value) -> fields[SEGMENT_PREFIX + key] = value }
    }

    @Synchronized
    override fun removeAll() = custom.clear()

    @Synchronized
    override fun set(value: String, key: String) {
        custom[key] = value
    }

    override fun setBool(value: Boolean, key: String) = set(value.toString(), key)

    override fun setInt(value: Int, key: String) = set(value.toString(), key)

    override fun setDouble(value: Double, key: String) = set(value.toString(), key)

    override fun setDate(value: Date, key: String) = set(format(value), key)

    @Synchronized
    override fun toDictionary(): Map<String, String> = LinkedHashMap(fields).apply { putAll(custom) }

    @Synchronized
    private fun setField(key: String, value: String?) {
        if (value == null) fields.remove(key) else fields[key] = value
    }

    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable state; the Date at epoch 0
     * gives 1970-01-01T00:00:00Z.
     */
    private fun format(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)

    private companion object {
        const val SEGMENT_PREFIX = "player_segment_"
    }
}
