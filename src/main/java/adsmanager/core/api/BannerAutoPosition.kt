package adsmanager.core.api

import kotlinx.serialization.Serializable

/**
 * A banner position as asked by the game or the config. LEFT_RIGHT and TOP_BOTTOM are resolved
 * from the screen's orientation.
 */
@Serializable
enum class BannerAutoPosition {
    LEFT_RIGHT,
    TOP_BOTTOM,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
}
