package adsmanager.core.utils

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPosition

import android.app.Activity
import android.view.Surface

/**
 * Resolves a requested banner position to a side of the screen. LEFT_RIGHT and TOP_BOTTOM follow
 * the screen's rotation so the banner stays on the device's physical bottom edge where the pair
 * allows: LEFT_RIGHT gives RIGHT unless the screen is rotated by 270 degrees (the bottom edge is
 * then on the left), and TOP_BOTTOM gives BOTTOM unless the screen is upside down.
 */
object BannerPositioner {
    fun getBannerPosition(activity: Activity, position: BannerAutoPosition): BannerPosition {
        return when (position) {
            BannerAutoPosition.TOP -> BannerPosition.TOP
            BannerAutoPosition.BOTTOM -> BannerPosition.BOTTOM
            BannerAutoPosition.LEFT -> BannerPosition.LEFT
            BannerAutoPosition.RIGHT -> BannerPosition.RIGHT
            BannerAutoPosition.LEFT_RIGHT ->
                if (rotation(activity) == Surface.ROTATION_270) BannerPosition.LEFT else BannerPosition.RIGHT
            BannerAutoPosition.TOP_BOTTOM ->
                if (rotation(activity) == Surface.ROTATION_180) BannerPosition.TOP else BannerPosition.BOTTOM
        }
    }

    @Suppress("DEPRECATION")
    private fun rotation(activity: Activity): Int = activity.windowManager.defaultDisplay.rotation
}
