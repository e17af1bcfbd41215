package adsmanager.core.api

/**
 * An ad network. [rawValue] is what analytics reports.
 */
enum class AdNetwork(val rawValue: String) {
    AD_COLONY("adcolony"),
    AL_MEDIATION("al_mediation"),
    APP_LOVIN("applovin"),
    APPLOVIN_EXCHANGE("applovin_exchange"),
    APS("aps"),
    BID_MACHINE("bidmachine"),
    BIGO_ADS("bigo_ads"),
    CHART_BOOST("chartboost"),
    DIRECT_DEALS("direct_deals"),
    DT_EXCHANGE("dt_exchange"),
    FACEBOOK("facebook"),
    FYBER("fyber"),
    ADMOB("admob"),
    HYPR_MX("hyprmx"),
    IN_MOBI("inmobi"),
    IN_MOBI_NATIVE("inmobi_native"),
    IRON_SOURCE("ironsource"),
    LIFTOFF("liftoff"),
    MINTEGRAL("mintegral"),
    MOBILE_FUX("mobilefuse"),
    MOLOCO("moloco"),
    OGURY("ogury"),
    PANGLE("pangle"),
    SCALEMONK("scalemonk"),
    SMAAO("smaato"),
    SUPER_AWESOME("superawesome"),
    TAP_JOY("tapjoy"),
    TENCENT("tencent"),
    UN("un"),
    UNITY_ADS("unity_ads"),
    VERVE("verve"),
    VUNGLE("vungle"),
    YANDEX("yandex"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Matches a network name as a mediation reports it, ignoring case, spaces, dashes and
         * underscores, against the raw value or the constant name. Anything else is UNKNOWN.
         */
        fun fromString(name: String): AdNetwork {
            val key = normalize(name)
            return entries.firstOrNull { normalize(it.rawValue) == key || normalize(it.name) == key } ?: UNKNOWN
        }

        private fun normalize(text: String) = text.lowercase().filter { it.isLetterOrDigit() }
    }
}
