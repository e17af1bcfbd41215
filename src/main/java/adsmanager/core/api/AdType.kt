package adsmanager.core.api

/**
 * [stringValue] is the value sent to analytics as placement_ad_type and used in config files.
 */
enum class AdType(val stringValue: String) {
    REWARDED("rewarded"),
    INTERSTITIAL("interstitial"),
    BANNER("banner");
}
