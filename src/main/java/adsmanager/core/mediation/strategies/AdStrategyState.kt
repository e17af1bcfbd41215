package adsmanager.core.mediation.strategies

/** The outcome of a strategy's last evaluation; the name is sent to analytics. */
enum class AdStrategyState {
    PLACEMENT_AD_USED,
    PLACEMENT_AD_TYPE_NOT_READY,
    ALTERNATIVE_AD_TYPE_NOT_READY,
    AD_NET_BLACKLISTED,
    FALLBACK_TO_ALTERNATIVE,
    SWAP_DISABLED_FOR_PLACEMENT,
    SWAP_THRESHOLD_MET,
    SWAP_THRESHOLD_NOT_MET,
}
