package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Bid floor settings. Decoding requires only enabled; every nested config has defaults.
 */
@Serializable
data class BidFloorConfig(
    val enabled: Boolean,
    val algorithm: BidFloorAlgorithm = BidFloorAlgorithm.DYNAMIC,
    val baseEcpmCalculation: BaseEcpmCalculation = BaseEcpmCalculation.AUTO,
    val dynamicBidFloorConfig: DynamicBidFloorConfig = DynamicBidFloorConfig(),
    val corridorsBidFloorConfig: CorridorsBidFloorConfig = CorridorsBidFloorConfig(),
    val defaultBaseEcpmConfig: DefaultBaseEcpmConfig = DefaultBaseEcpmConfig(),
    val ecpmUserFloorConfig: EcpmUserFloorConfig = EcpmUserFloorConfig(),
)

/**
 * The DYNAMIC floor is base * gain * decay^retry, and no floor once retries reach maxRetries.
 */
@Serializable
data class DynamicBidFloorConfig(
    val decay: Double = 0.5,
    val gain: Double = 0.8,
    val maxRetries: Int = 3,
)

/**
 * The CORRIDORS floor is step `retry` of the segment's corridor (highest first); with
 * optimizeStartIndex, steps not below the base eCPM are skipped.
 */
@Serializable
data class CorridorsBidFloorConfig(
    val segment: String = "default",
    val corridors: Map<String, List<Double>> = emptyMap(),
    val optimizeStartIndex: Boolean = false,
)

/**
 * Fallbacks of the DEFAULT base eCPM: the previous session's value times the multiplier, then
 * the static value.
 */
@Serializable
data class DefaultBaseEcpmConfig(
    val previousSessionFallback: PreviousSessionFallback = PreviousSessionFallback.NONE,
    val previousSessionMultiplier: Double = 1.0,
    val staticEcpmFallbackConfig: StaticEcpmFallbackConfig = StaticEcpmFallbackConfig(),
)

/** A static base eCPM by region code (upper case), or defaultEcpm for other regions. */
@Serializable
data class StaticEcpmFallbackConfig(
    val enabled: Boolean = false,
    val byRegion: Map<String, Double> = emptyMap(),
    val defaultEcpm: Double = 0.0,
)

/**
 * The player-value floor: a percentile (0..100) of the last listSize impression eCPMs, once at
 * least minHistory of them are known. minShowPercentage is handed to the floor computation as is.
 */
@Serializable
data class EcpmUserFloorConfig(
    val enabled: Boolean = false,
    val listSize: Int = 20,
    val percentile: Int = 50,
    val minHistory: Int = 5,
    val minShowPercentage: Double = 0.0,
)
