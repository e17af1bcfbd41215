/*
 * Runs the real ConfigurationManager against a local HTTP config server, whose URL is passed
 * through a system property. It covers decoding, the disk cache, error mapping and the query that
 * is sent. Each manager() call builds and initializes a fresh instance, so agreement between
 * instances shows state kept across them rather than in one object.
 */
package adsmanager.core.configuration

import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.api.WildAdsMetadata
import android.app.Activity
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.configserver.ConfigServer

/** Fetches through ConfigurationManager from the stand-in server, pointed at by its property. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationManagerTest {
    /**
     * Started at construction. JUnit creates a new test instance per test, so each test has its
     * own server, which tearDown stops.
     */
    private val server = ConfigServer().start()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Set before any manager is built, so every manager in the test reaches this server.
        System.setProperty(ConfigServer.URL_PROPERTY, server.url)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(ConfigServer.URL_PROPERTY)
    }

    private fun manager() = ConfigurationManager(activity, PlatformWrapperBuilder.build(activity)).apply {
        runBlocking { initialize("project-1", "staging", "player-1", emptyList()) }
    }

    @Test
    fun fetchDecodesWritesDiskCacheAndKeepsItWhenScopeIsMissing() = runBlocking {
        val config = manager().fetchConfig(WildAdsConfig::class.java)
        assertEquals(MediationId.HEADLESS, config.mediation)
        assertEquals(0L, config.testMediationConfig!!.rewardedAdUnits!!["headless-rewarded-high"]!!.showDelayMs)
        // A second instance reads the first one's result from the disk cache.
        assertEquals(config, manager().getCachedConfig(WildAdsConfig::class.java))

        server.removeScope("ads-sdk")
        val other = manager()
        assertEquals(config, other.getCachedConfig(WildAdsConfig::class.java))
        // With the scope gone from the response, the fetch returns the cached config instead of
        // failing, and the cache is not cleared.
        assertEquals(config, other.fetchConfig(WildAdsConfig::class.java))
        // Only the two fetchConfig calls reach the server; building managers and reading the cache
        // add no requests.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun bodyThatDoesNotDecodeIsDecodingError() = runBlocking {
        // An unknown enum value in the body is enough to fail decoding.
        server.setScope("ads-sdk", """{"mediation": "NO_SUCH_MEDIATION"}""")
        val error = runCatching { manager().fetchConfig(WildAdsConfig::class.java) }.exceptionOrNull()
        assertTrue(error.toString(), error is ConfigError.DecodingError)
    }

    @Test
    fun configParamsAndMetadataReachTheQuery() = runBlocking {
        val manager = manager()
        // The value holds &, = and #, which would split or cut a query if sent raw; it must come
        // back whole.
        manager.setMetadata(WildAdsMetadata().apply { set("a&b=c#d", "level") })
        manager.setConfigParams(mapOf("region" to "B R", "player_id" to "someone-else"))
        manager.fetchConfig(WildAdsConfig::class.java)

        val query = server.lastQuery
        assertEquals(listOf("a&b=c#d"), query["user_metadata_level"])
        assertEquals(listOf("B R"), query["region"])
        // A player_id passed as a config param does not replace the one given to initialize.
        assertEquals(listOf("player-1"), query["player_id"])
        assertEquals(listOf("ads-sdk"), query["configuration_scopes"])
        assertEquals(listOf("project-1"), query["project"])
    }

    @Test
    fun wildMediationScopeDecodesAndDefaultsWhenMissing() = runBlocking {
        val fetched = manager().fetchConfig(WildMediationConfig::class.java)
        // The server's wild-mediation scope decodes to exactly one rewarded unit key,
        // wild-rewarded.
        assertEquals(setOf("wild-rewarded"), fetched.rewardedAdUnitsWithFallback().keys)
        // A caller cancelled during the fetch leaves no default behind: the next call fetches.
        val manager = manager()
        // The launched coroutine cancels its own job first, so getConfig runs already cancelled.
        launch { coroutineContext.job.cancel(); manager.getConfig(WildMediationConfig::class.java) }.join()
        assertEquals(fetched, manager.getConfig(WildMediationConfig::class.java))

        server.removeScope("wild-mediation")
        // assertSame requires the shared DEFAULT object itself, not an equal copy.
        assertSame(WildMediationConfig.DEFAULT, manager().getConfig(WildMediationConfig::class.java))
    }
}
