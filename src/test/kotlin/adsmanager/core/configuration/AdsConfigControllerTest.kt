/*
 * Checks how AdsConfigController settles the first config and how it recovers from a degraded
 * start. It uses an in-memory IConfigurationManager and an analytics reporter built as a
 * java.lang.reflect.Proxy. FakeManager's mutable failure and cached fields are changed between
 * calls on the same controller, so one test walks from a hard failure, through a start from cache,
 * to recovery. The reporter proxy turns configFetch calls into "source:success" strings that can
 * be compared as a list.
 */
package adsmanager.core.configuration

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.AdsConfigController.InitResolution
import java.lang.reflect.Proxy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsConfigControllerTest {

    /** Fetches fail with [failure] while it is set; [cached] is the disk cache. */
    private class FakeManager(var failure: Exception?, var cached: WildAdsConfig?) : IConfigurationManager {
        /**
         * Counts every fetchConfig call, failed ones included, so tests can tell whether a fetch
         * was retried or skipped.
         */
        var fetches = 0
        override suspend fun initialize(projectId: String, environment: String, playerId: String, preCacheConfigs: List<Class<*>>) = Unit
        override fun updatePlayerId(playerId: String) = Unit
        override fun setMetadata(metadata: IWildAdsMetadata) = Unit
        override fun setConfigParams(params: Map<String, String>) = Unit

        @Suppress("UNCHECKED_CAST")
        override suspend fun <T> fetchConfig(configClass: Class<T>): T {
            fetches++
            failure?.let { throw it }
            // A successful fetch returns a HEADLESS config, which is how tests tell a network
            // result from the MAX config put in the cache.
            return WildAdsConfig(MediationId.HEADLESS) as T
        }

        @Suppress("UNCHECKED_CAST")
        override suspend fun <T> getCachedConfig(configClass: Class<T>): T? = cached as T?
    }

    /** Records the config_source and success of each ads:config-fetch. */
    private fun reporter(fetches: MutableList<String>): IAnalyticsReporter =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAnalyticsReporter::class.java)) { _, method, args ->
            if (method.name == "configFetch") fetches += "${args[2]}:${args[5]}"
            null
        } as IAnalyticsReporter

    @Test
    fun networkFailureEndsInFailureOrDegradedCacheThenRecovers() = runTest {
        val events = mutableListOf<String>()
        val manager = FakeManager(ConfigError.NetworkError(Exception("unreachable")), cached = null)
        // The test's own scope is passed so that recovery work the controller launches runs under
        // advanceUntilIdle below.
        val controller = AdsConfigController(manager, reporter(events), this)

        // The callback is for a start from cache; with nothing cached it must not run, so it
        // throws.
        val failed = controller.resolveInitialConfig("p", null) { _, _ -> throw AssertionError("no cache") }
        // A network error is tried three times before giving up. The events list still holds a
        // single network report, so the reporter hears once per resolution, not once per attempt.
        assertEquals(InitResolution.Failed(3, "unreachable", SdkInitFailureReason.CONFIG_FETCH_FAILED), failed)
        assertEquals(listOf("network:false"), events)

        manager.cached = WildAdsConfig(MediationId.MAX)
        var reportedAttempts = 0
        // This time the cache answers after the same three failed attempts, and the callback
        // receives that count.
        val degraded = controller.resolveInitialConfig("p", null) { _, attempts -> reportedAttempts = attempts }
        assertEquals(MediationId.MAX, (degraded as InitResolution.Resolved).config.mediation)
        assertEquals(3, reportedAttempts)
        assertTrue(controller.isDegraded())
        assertEquals(ConfigSource.CACHE, controller.currentSource.value)

        var recovered: WildAdsConfig? = null
        controller.setOnConfigRecovered { recovered = it }
        manager.failure = null
        controller.maybeRecover()
        // maybeRecover only starts the refetch; advanceUntilIdle runs it before the asserts.
        advanceUntilIdle()
        assertEquals(MediationId.HEADLESS, recovered?.mediation)
        assertFalse(controller.isDegraded())
        assertEquals(ConfigSource.NETWORK, controller.currentSource.value)
    }

    @Test
    fun unreadableConfigIsNotRetriedOverrideSkipsTheFetchAndParamsReportChanges() = runTest {
        val manager = FakeManager(ConfigError.DecodingError(Exception("bad json")), cached = null)
        // Coroutines in backgroundScope are cancelled when the test ends instead of being waited
        // for.
        val controller = AdsConfigController(manager, reporter(mutableListOf()), backgroundScope)

        val failed = controller.resolveInitialConfig("p", null) { _, _ -> } as InitResolution.Failed
        // A decoding error is not retried: one fetch only.
        assertEquals(1, manager.fetches)
        assertEquals(SdkInitFailureReason.CONFIG_INVALID, failed.reason)

        val forced = WildAdsConfig(MediationId.TEST_MEDIATION)
        assertEquals(InitResolution.Resolved(forced), controller.resolveInitialConfig("p", forced) { _, _ -> })
        // The override is returned without any fetch, so the count stays at one.
        assertEquals(1, manager.fetches)
        assertEquals(ConfigSource.OVERRIDE, controller.currentSource.value)

        // Params report whether they changed, which decides whether a refresh is asked for.
        assertTrue(controller.setConfigParams(mapOf("region" to "BR")))
        assertFalse(controller.setConfigParams(mapOf("region" to "BR")))
        // True because "region" was present; the absent "timezone" does not change the result.
        assertTrue(controller.removeConfigParams(setOf("region", "timezone")))
        // Nothing left to remove gives false.
        assertFalse(controller.removeConfigParams(setOf("region")))
    }
}
