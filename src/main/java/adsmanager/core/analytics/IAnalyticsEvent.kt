package adsmanager.core.analytics

import adsmanager.core.mediation.WildAdInfo

/** One analytics event: its name and the parameters sent with it. */
interface IAnalyticsEvent {
    val name: String
    val parameters: Map<String, String>
}

/** A view event, built on the view parameters of one opportunity and, where known, the ad shown. */
interface IAdsViewEvent : IAnalyticsEvent {
    val common: AdsViewParams
    val adInfo: WildAdInfo?
}

/** A cache event, built on the parameters shared by every cache event. */
interface IAdsCacheEvent : IAnalyticsEvent {
    val common: AdsCommonParams
}
