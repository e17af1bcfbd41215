package adsmanager.core.analytics

import adsmanager.core.api.AdType
import java.util.UUID

/**
 * One banner view opportunity: a placement, a fresh id and the time it started.
 */
class BannerViewOpportunity(val placementName: String) {
    val id: UUID = UUID.randomUUID()
    val adType: AdType = AdType.BANNER

    /** Taken at construction. */
    private val startTimestamp: Long = System.currentTimeMillis()

    fun millisecondsSinceStart(): Long = System.currentTimeMillis() - startTimestamp
}
