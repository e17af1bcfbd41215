/*
 * Compares the device's free memory with the thresholds of the latest config.
 * onConfigurationChanged stores the MemoryConfig, and each limit check reads it: with no config or
 * a disabled one the check returns false; otherwise a fresh ActivityManager reading, converted to
 * MB, is compared with the minimum for the ad type or for SDK init.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.configuration.MemoryConfig
import adsmanager.core.configuration.WildAdsConfig
import android.app.ActivityManager
import android.content.Context

/**
 * Reads the device memory from [ActivityManager]. Until a config enables the memory rules, no
 * limit is ever reached.
 */
class MemoryMonitor(context: Context) : IMemoryMonitor {

    private val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    @Volatile
    private var memoryConfig: MemoryConfig? = null

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        // Replaced on every config change, so a later disabled config turns every check off again.
        memoryConfig = newConfig.memoryConfig
    }

    override fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean {
        val config = memoryConfig?.takeIf { it.enabled } ?: return false
        val minimum = when (adType) {
            AdType.INTERSTITIAL -> config.minimumMemoryToShowInterstitial
            AdType.REWARDED -> config.minimumMemoryToShowRewarded
            AdType.BANNER -> config.minimumMemoryToShowBanner
        }
        return isBelow(minimum)
    }

    override fun isMemoryLimitInitReached(): Boolean {
        val config = memoryConfig?.takeIf { it.enabled } ?: return false
        return isBelow(config.minimumMemoryToInitSdk)
    }

    override fun getDeviceMemoryMB(): Triple<Long, Long, Long> {
        val info = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(info)
        // availMem and totalMem are in bytes; integer division rounds down, so 1,572,864 free
        // bytes read as 1 MB.
        val free = info.availMem / BYTES_PER_MB
        val total = info.totalMem / BYTES_PER_MB
        // Used memory is derived as total minus free rather than read from the system.
        return Triple(free, total - free, total)
    }

    /** A minimum of 0 (the default) is never reached. */
    private fun isBelow(minimumMB: Int): Boolean {
        if (minimumMB <= 0) return false
        val (free, _, _) = getDeviceMemoryMB()
        // Strictly below: free memory exactly at the minimum still passes.
        return free < minimumMB
    }

    private companion object {
        const val BYTES_PER_MB = 1024L * 1024L
    }
}
