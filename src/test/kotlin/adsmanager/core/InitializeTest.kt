/*
 * Covers the public initialize path against the configuration server: the order of the start and
 * success events, a second call that does nothing, a malformed player id, an unreachable server, a
 * mediation start failure that can be retried, and the suspend overload with a config passed in.
 * Each test gets a fresh SdkTestRig, and failure reasons are read back from the HostPlatform
 * events it records.
 */
package adsmanager.core

import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.platform.HostPlatform

/** initialize through WildlifeAdsManager(activity), against the configuration stand-in server. */
@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val rig = SdkTestRig()

    @After
    fun tearDown() = rig.stop()

    /**
     * One failure_reason per initialization-fail event, in send order.
     */
    private fun failureReasons() = HostPlatform.sentEvents()
        .filter { it.name == "ads:initialization-fail" }.map { it.params["failure_reason"] }

    @Test
    fun initializeCompletesCachesAndReportsStartThenSuccess() {
        val manager = rig.initialize()
        assertTrue(manager.initialized)
        rig.waitUntil("ads cached") { manager.isInterstitialAdReady() && manager.isRewardedAdReady("double_coins") }
        val names = rig.eventNames()
        assertTrue(names.toString(), names.indexOf("ads:initialization-start") < names.indexOf("ads:initialization-success"))
        // A second initialize after success changes nothing: no new start event, no new fetch.
        val requests = rig.server.requestCount
        rig.initialize()
        assertEquals(1, rig.eventNames().count { it == "ads:initialization-start" })
        assertEquals(requests, rig.server.requestCount)
    }

    @Test
    fun playerIdThatIsNotUuidFailsWithoutFetching() {
        // A non-UUID id fails before any request reaches the server.
        rig.initialize(playerId = "not-a-uuid")
        assertFalse(rig.manager.initialized)
        assertEquals(listOf(SdkInitFailureReason.INVALID_PLAYER_ID.value), failureReasons())
        assertEquals(0, rig.server.requestCount)
    }

    @Test
    fun unreachableServerWithNothingCachedFailsWithTheControllersReasonAndAttempts() {
        // Stopping the server first makes every fetch fail, and with nothing cached initialization
        // cannot finish.
        rig.server.stop()
        rig.initialize()
        assertFalse(rig.manager.initialized)
        val fail = HostPlatform.sentEvents().last { it.name == "ads:initialization-fail" }
        assertEquals(SdkInitFailureReason.CONFIG_FETCH_FAILED.value, fail.params["failure_reason"])
        // A missing retry_count reads as "0" and fails the check, so the controller must have
        // reported more than one attempt.
        assertTrue(fail.params.toString(), (fail.params["retry_count"] ?: "0").toInt() > 1)
    }

    @Test
    fun mediationThatFailsToStartEndsAsMediationInitFailedAndCanBeRetried() {
        // The suspend overload takes a config with shouldFailInit directly. The later
        // rig.initialize on the same manager must still succeed.
        val failing = WildMediationConfig.DEFAULT.copy(shouldFailInit = true)
        val config = WildAdsConfig(mediation = MediationId.HEADLESS, testMediationConfig = failing)
        runBlocking { rig.manager.initialize("p", "e", SdkTestRig.PLAYER_ID, rig.activity, null, config) }
        assertFalse(rig.manager.initialized)
        assertEquals(listOf(SdkInitFailureReason.MEDIATION_INIT_FAILED.value), failureReasons())
        rig.initialize()
        assertTrue(rig.manager.initialized)
    }

    @Test
    fun suspendInitializeStartsWithTheGivenConfig() {
        val config = WildAdsConfig(mediation = MediationId.HEADLESS, autoCacheAds = false)
        runBlocking { rig.manager.initialize("p", "e", SdkTestRig.PLAYER_ID, rig.activity, null, config) }
        assertTrue(rig.manager.initialized)
        // The stored config must equal the one passed in.
        assertEquals(config, rig.manager.adsConfig)
    }
}
