package adsmanager.core.analytics

import adsmanager.core.mediation.IWildFullScreenAd

/**
 * A summary of one cached full-screen ad unit, as strings ready for the analytics keys
 * `<type>_<n>_revenue`, `_ad_network`, `_is_cached` and `_ad_unit_id`. The values are taken when
 * the summary is built.
 */
class AnalyticsSummedAd(ad: IWildFullScreenAd) {
    val revenue: String = ad.revenue.toString()

    /** Empty while the unit has no loaded ad. */
    val adNetworkName: String = ad.adInfo?.adNetworkName ?: ""
    val isReady: String = ad.isReady.toString()
    val adUnitId: String = ad.adUnitId
}
