package adsmanager.core.internal

import adsmanager.core.api.AdType
import adsmanager.core.configuration.WildAdsConfig

/**
 * Compares the device's free memory with the thresholds of the served MemoryConfig.
 */
interface IMemoryMonitor {
    fun onConfigurationChanged(newConfig: WildAdsConfig)

    /** True when showing an ad of [adType] would go below its configured free-memory minimum. */
    fun isMemoryLimitShowForAdTypeReached(adType: AdType): Boolean

    /** True when free memory is below the minimum to initialize the SDK. */
    fun isMemoryLimitInitReached(): Boolean

    /** Device memory in MB, in the order free, used, total. */
    fun getDeviceMemoryMB(): Triple<Long, Long, Long>
}
