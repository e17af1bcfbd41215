package adsmanager.core.internal

/**
 * Computes the player-value floor from the eCPMs of the player's past impressions.
 */
object EcpmUserFloorComputer {
    /**
     * Returns the eCPM at [percentile] (a fraction, 0.0..1.0) of [ecpmHistory], interpolating
     * linearly between neighbouring values, or null while the history holds fewer than
     * [minHistory] values.
     *
     * [minShowPercentage] (0..100) caps the floor so that at least that share of the past
     * impressions would still have cleared it: with a history of 1, 2, 3, 4, percentile 0.9 and
     * minShowPercentage 50, the floor is 2.5, not 3.7. 0 leaves the percentile alone.
     */
    fun computeFloor(
        ecpmHistory: List<Double>,
        percentile: Double,
        minHistory: Int,
        minShowPercentage: Double,
    ): Double? {
        if (ecpmHistory.isEmpty() || ecpmHistory.size < minHistory) return null
        val sorted = ecpmHistory.sorted()
        val floor = valueAt(sorted, percentile.coerceIn(0.0, 1.0))
        val showShare = minShowPercentage.coerceIn(0.0, 100.0) / 100.0
        if (showShare <= 0.0) return floor
        return minOf(floor, valueAt(sorted, 1.0 - showShare))
    }

    private fun valueAt(sorted: List<Double>, fraction: Double): Double {
        val position = fraction * (sorted.size - 1)
        val lower = position.toInt()
        val upper = minOf(lower + 1, sorted.size - 1)
        val weight = position - lower
        return sorted[lower] + (sorted[upper] - sorted[lower]) * weight
    }
}
