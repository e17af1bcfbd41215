// Stand-in for the Singular SDK's ad-revenue reporting (com.singular.sdk.Singular and
// SingularAdData), which can't be had here: each report is written to the log and the most recent
// ones are kept in memory.
package com.singular.sdk

import android.util.Log

/** Revenue of one ad impression. */
class SingularAdData(
    val adPlatform: String,
    val currency: String,
    val revenue: Double,
) {
    override fun toString(): String = "SingularAdData($adPlatform, $currency, $revenue)"
}

object Singular {
    private const val TAG = "Singular"
    private const val MAX_KEPT = 100
    private val reports = ArrayDeque<SingularAdData>()

    @JvmStatic
    fun adRevenue(data: SingularAdData) {
        Log.i(TAG, "adRevenue $data")
        synchronized(reports) {
            reports.addLast(data)
            while (reports.size > MAX_KEPT) reports.removeFirst()
        }
    }

    /** The most recent reports, oldest first. */
    @JvmStatic
    fun reportedAdRevenue(): List<SingularAdData> = synchronized(reports) { reports.toList() }

    @JvmStatic
    fun clearReportedAdRevenue() = synchronized(reports) { reports.clear() }
}
