/*
 * Checks the retry loop in ReliableExecutor.execute: how many times the block runs, which attempt
 * numbers the retry predicate sees, and which exception or result comes out. initialDelayMs = 1
 * keeps the waits between attempts near zero.
 */
package adsmanager.core.internal

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReliableExecutorTest {

    private suspend fun failureOf(block: suspend () -> Unit): Exception =
        try {
            block()
            // AssertionError is an Error, not an Exception, so it escapes the catch below and
            // fails the test when the block succeeds.
            throw AssertionError("expected a failure")
        } catch (e: Exception) {
            e
        }

    @Test
    fun retriesOnlyWhileThePredicateAllowsAndAttemptsRemain() = runBlocking {
        var runs = 0
        val asked = mutableListOf<Int>()
        // A retryable error runs maxAttempts times; the predicate is not asked after the last one.
        val exhausted = failureOf {
            ReliableExecutor.execute(maxAttempts = 3, initialDelayMs = 1, block = {
                runs++
                throw IllegalStateException("down")
            }) { _, attempt -> asked += attempt; true }
        }
        assertTrue(exhausted is IllegalStateException)
        assertEquals(3, runs)
        // The predicate gets the 1-based number of the attempt that just failed. After attempt 3
        // no attempts remain, so it is not asked and the last exception is thrown.
        assertEquals(listOf(1, 2), asked)

        // An error the predicate refuses is thrown at once.
        runs = 0
        val refused = failureOf {
            ReliableExecutor.execute(initialDelayMs = 1, block = { runs++; throw IllegalArgumentException("bad") }) { e, _ ->
                e is IllegalStateException
            }
        }
        assertTrue(refused is IllegalArgumentException)
        // The refused exception itself comes out, after a single run.
        assertEquals(1, runs)

        // A success after a retry is returned.
        runs = 0
        val result = ReliableExecutor.execute(initialDelayMs = 1, block = {
            runs++
            if (runs < 2) throw IllegalStateException("once") else "ok"
        }) { _, _ -> true }
        assertEquals("ok", result)
        assertEquals(2, runs)
    }
}
