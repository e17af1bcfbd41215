package adsmanager.core.analytics

import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidFloorConfig

/**
 * The bid-floor settings a load ran under: the served config and the base eCPM mode it resolved
 * to (AUTO is already resolved here).
 */
class BidFloorParams(
    val bidFloorConfig: BidFloorConfig,
    val effectiveBaseEcpmCalculation: BaseEcpmCalculation,
) {
    /** Analytics keys. With bid floors disabled, only bid_floor_enabled is sent. */
    val dictionary: Map<String, String>
        get() = buildMap {
            put("bid_floor_enabled", bidFloorConfig.enabled.toString())
            if (bidFloorConfig.enabled) {
                put("bid_floor_algorithm", bidFloorConfig.algorithm.toString())
                put("bid_floor_base_ecpm_calculation", effectiveBaseEcpmCalculation.toString())
                put("bid_floor_user_floor_enabled", bidFloorConfig.ecpmUserFloorConfig.enabled.toString())
            }
        }
}
