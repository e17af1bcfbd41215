package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Configuration for ad caching and loading behavior.
 *
 * @property strategy The [CacheStrategy] to use for ad loading. Defaults to PARALLEL.
 * @property phasedInitialLoad Whether the initial load is done in phases. Defaults to true.
 * @property retryBaseDelayMs Base delay for retry backoff in milliseconds.
 * @property retryMaxDelayMs Maximum delay cap for retry backoff in milliseconds.
 * @property retryShortDelayMs Short fixed delay between retries in milliseconds.
 */
@Serializable
data class CacheConfig(
    val strategy: CacheStrategy = CacheStrategy.PARALLEL,
    val phasedInitialLoad: Boolean = true,
    val retryBaseDelayMs: Long = 1_000L,
    val retryMaxDelayMs: Long = 32_000L,
    val retryShortDelayMs: Long = 500L,
    /** Number of immediate retry attempts under the HYBRID strategy. */
    val hybridImmediateRetryWindow: Int = 10,
    /** Fixed delay between retries under the HYBRID strategy. */
    val hybridFixedRetryDelayMs: Long = -1L,
    /** Whether network errors skip the fixed HYBRID delay. */
    val hybridNetworkErrorSkipsFixedDelay: Boolean = false,
    /** Base delay for backoff retries under the HYBRID strategy. */
    val hybridRetryBaseDelayMs: Long = 5_000L,
    /** Maximum delay cap for backoff retries under the HYBRID strategy. */
    val hybridRetryMaxDelayMs: Long = 60_000L,
    /** Number of formats loaded in the initial load under the SERIAL strategy. */
    val serialInitialLoadCount: Int = 1,
    /** Maximum number of concurrent loads. */
    val maxParallelLoads: Int = 2,
    /** Foreground time in milliseconds after which retry backoff is reset. */
    val foregroundBackoffResetMs: Long = 60_000L,
)
