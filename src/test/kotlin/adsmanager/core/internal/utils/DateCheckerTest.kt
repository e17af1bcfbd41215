/*
 * Checks day-change detection in DateChecker against a fixed clock. A new day is reported only
 * once, and the stored day survives a new initialize, so a relaunch on the same day reports
 * nothing.
 */
package adsmanager.core.internal.utils

import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DateCheckerTest {

    @After
    fun restoreClock() {
        // The clock is shared state on DateChecker, so it is put back for later tests.
        DateChecker.clock = Clock.systemDefaultZone()
    }

    private fun at(instant: String) {
        // The fixed clock uses UTC, so the instant's date and time are the ones the checker sees.
        DateChecker.clock = Clock.fixed(Instant.parse(instant), ZoneOffset.UTC)
    }

    @Test
    fun newDayIsReportedOncePerDayAndAcrossLaunches() {
        val context = RuntimeEnvironment.getApplication()
        DateChecker.initialize(context)
        at("2024-03-01T23:59:00Z")
        // Its result is not checked; the call sets the current day for the checks that follow.
        DateChecker.checkIsNewDay()
        assertFalse(DateChecker.checkIsNewDay())
        // From 23:59:00 to midnight is 60 seconds.
        assertEquals(60, DateChecker.getSecondsUntilNewDay())

        // A new launch the same day reads the stored day and sees no change.
        DateChecker.initialize(context)
        assertFalse(DateChecker.checkIsNewDay())

        at("2024-03-02T00:00:30Z")
        // Thirty seconds after midnight is a new day; the second call on that day sees none.
        assertTrue(DateChecker.checkIsNewDay())
        assertFalse(DateChecker.checkIsNewDay())
    }
}
