package adsmanager.core.api

/** The resolved side of the screen a banner is laid out on. */
enum class BannerPosition {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
}
