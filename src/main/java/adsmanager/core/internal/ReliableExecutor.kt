package adsmanager.core.internal

import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a suspending block, retrying failures with an exponential backoff.
 */
object ReliableExecutor {
    const val DEFAULT_MAX_ATTEMPTS = 3
    const val DEFAULT_INITIAL_DELAY_MS = 500L

    /**
     * Runs [block] at most [maxAttempts] times. After a failure, [shouldRetry] gets the error and
     * the 1-based number of the attempt that failed; the block runs again only when it returns
     * true and attempts remain. The wait before retry n is initialDelayMs * 2^(n-1), so with the
     * defaults 500 ms, then 1000 ms. The last error is rethrown, and cancellation is never
     * retried. Errors (not Exceptions) are not caught.
     */
    suspend fun <T> execute(
        maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
        initialDelayMs: Long = DEFAULT_INITIAL_DELAY_MS,
        block: suspend () -> T,
        shouldRetry: (error: Throwable, attempt: Int) -> Boolean,
    ): T {
        var attempt = 1
        var waitMs = initialDelayMs
        while (true) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (attempt >= maxAttempts || !shouldRetry(e, attempt)) throw e
            }
            delay(waitMs)
            waitMs *= 2
            attempt++
        }
    }
}
