package adsmanager.core.mediation.strategies

/** The strategy that picked the ad of an opportunity; its name is sent to analytics and Unity. */
enum class AdStrategy {
    DEFAULT,
    SWAP_AD,
}
