/*
 * Tests config fetching, recovery and the return-from-background interstitial through the manager
 * SdkTestRig builds. The rig's config server counts requests and keeps the last query, so tests
 * can check what was fetched and with which parameters. maxViews serves as a probe that a served
 * edit, the impression cap changed from 3 to 5, has been applied. backgroundAndReturn fakes time
 * away by moving PlacementManager's background timestamp back between stop and restart, so no real
 * waiting is needed.
 */
package adsmanager.core

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.NullableInterstitialPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.X3MConfig
import adsmanager.core.internal.PlacementManager
import android.os.Looper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.configserver.ConfigServer
import standin.platform.HostPlatform

/** Config params, player id, config recovery and the background interstitial, through WildlifeAdsManager. */
@RunWith(RobolectricTestRunner::class)
class ConfigRecoveryTest {
    private val rig = SdkTestRig()
    private val bundled = ConfigServer.bundledScope("ads-sdk")

    @After
    fun tearDown() = rig.stop()

    /** From now on the server answers with the bundled config, [from] replaced by [to]. */
    private fun serve(from: String, to: String) = rig.server.setScope("ads-sdk", bundled.replace(from, to))

    private fun maxViews() = rig.manager.getMaxViews("main_menu", AdType.INTERSTITIAL)

    /**
     * Copies the events under the list's lock and drops the cached ones, leaving only show
     * outcomes in order.
     */
    private fun shows() = synchronized(rig.delegate.events) { rig.delegate.events.filter { it != "cached" } }

    private fun count(event: String) = rig.eventNames().count { it == event }

    /** Stops and restarts the activity; [awaySeconds] are added to the time spent in the background. */
    private fun backgroundAndReturn(awaySeconds: Int = 0) {
        rig.activityController.pause().stop()
        (rig.manager.placementManager as PlacementManager).run {
            // Moving the stored timestamp earlier by awaySeconds * 1000 ms adds that much to the
            // measured absence; a null timestamp stays null.
            backgroundTimestamp = backgroundTimestamp?.minus(awaySeconds * 1000L)
        }
        rig.activityController.restart().resume()
        // Runs the main-thread work the return posts before the test checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun configParamsAreStoredBeforeInitAndAChangeRefetchesWithThem() {
        rig.manager.setConfigParams(mapOf("region" to "BR"))
        // Params set before initialize are only stored; nothing is fetched.
        assertEquals(0, rig.server.requestCount)
        rig.initialize()
        assertEquals(listOf("BR"), rig.server.lastQuery["region"])

        serve("\"maxImpressionsPerDay\": 3", "\"maxImpressionsPerDay\": 5")
        rig.manager.setConfigParams(mapOf("region" to "BR"))
        // Initialize made one request, and these two calls end with exactly one more, which
        // carries the timezone.
        rig.manager.setConfigParams(mapOf("timezone" to "UTC"))
        rig.waitUntil("fresh config applied") { maxViews() == 5 }
        assertEquals(2, rig.server.requestCount)
        assertEquals(listOf("UTC"), rig.server.lastQuery["timezone"])
        rig.manager.removeConfigParams(setOf("region"))
        // Removing a param also triggers a refetch, and the query no longer carries BR.
        rig.waitUntil("refetch without region") { rig.server.requestCount == 3 }
        assertNotEquals(listOf("BR"), rig.server.lastQuery["region"])
    }

    @Test
    fun playerIdMustBeUuidIsStoredAndAfterInitRefetchedOnce() {
        val first = UUID.randomUUID().toString()
        rig.manager.updatePlayerId(first)
        // A non-UUID id is refused and logged under the FirebaseCrashlytics tag, and the earlier
        // id stays.
        rig.manager.updatePlayerId("not-a-uuid")
        assertEquals(first, rig.manager.configController.getPlayerId())
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { "not-a-uuid" in it.msg })
        assertEquals(0, rig.server.requestCount)

        rig.initialize(playerId = first)
        val second = UUID.randomUUID().toString()
        rig.manager.updatePlayerId(second)
        rig.waitUntil("refetch for the new player") { rig.server.requestCount == 2 }
        assertEquals(listOf(second), rig.server.lastQuery["player_id"])
        // The pause confirms that the id change caused exactly one refetch and no more.
        Thread.sleep(300)
        assertEquals(2, rig.server.requestCount)
    }

    @Test
    fun startFromTheDiskCacheIsDegradedAndRecoversOnReturnToForeground() {
        // An earlier session left the config on disk; now the server cannot be reached.
        File(rig.activity.filesDir, "com.wildlife.platform.remoteconfigsdk.cache/ads-sdk.json")
            .apply { parentFile!!.mkdirs() }.writeText(bundled)
        // With the server stopped, initialize can only use the config written to disk above.
        rig.server.stop()
        rig.initialize()
        assertTrue(rig.manager.initialized)
        // Started from disk, the manager runs but is marked degraded.
        assertTrue(rig.manager.configController.isDegraded())

        serve("\"maxImpressionsPerDay\": 3", "\"maxImpressionsPerDay\": 5")
        rig.server.start()
        // Returning to the foreground refetches because the config is degraded, and applying the
        // served edit clears that mark.
        backgroundAndReturn()
        rig.waitUntil("recovered config applied") { maxViews() == 5 }
        assertFalse(rig.manager.configController.isDegraded())
    }

    @Test
    fun returnFromBackgroundShowsTheTriggerPlacementOnlyAfterMinTimeOnBackground() {
        val manager = rig.initialize()
        rig.waitUntil("interstitial cached") { manager.isInterstitialAdReady() }
        // Worked threshold: 29 s away is blocked with NotEnoughTimeInBackground, while the 30 s
        // return below passes.
        backgroundAndReturn(awaySeconds = 29)
        val blocked = "displayFailed:${AdError.NotEnoughTimeInBackground().errorCode()}"
        rig.waitUntil("blocked show") { shows().isNotEmpty() }
        assertEquals(listOf(blocked), shows())
        // A minute since in the foreground adds nothing to the time in the background.
        (manager.placementManager as PlacementManager).run {
            backgroundTimestamp = backgroundTimestamp!! - 60_000
            // Both timestamps move back 60 s, so the background span stays 29 s and a manual show
            // of app_return is blocked again.
            foregroundTimestamp = foregroundTimestamp!! - 60_000
        }
        manager.showInterstitialAd("app_return", null, null, null)
        rig.waitUntil("second blocked show") { shows().size == 2 }
        assertEquals(listOf(blocked, blocked), shows())

        backgroundAndReturn(awaySeconds = 30)
        rig.waitUntil("background interstitial shown") { "displayed" in shows() }
        // The running config is not degraded, so returning fetches nothing.
        assertEquals(1, rig.server.requestCount)
    }

    @Test
    fun noBackgroundInterstitialOrRecoveryBeforeInitNorWhileAnAdIsOnScreen() {
        rig.manager
        shadowOf(Looper.getMainLooper()).idle()
        // Before initialize, a 60 s return fetches nothing and opens no view opportunity.
        backgroundAndReturn(awaySeconds = 60)
        assertEquals(0, rig.server.requestCount)
        assertEquals(0, count("ads:view-opportunity"))

        // A show that stays on screen (its delay never passes on the paused main looper).
        serve("\"showDelayMs\": 0, \"shouldDelayShow\": false", "\"showDelayMs\": 60000, \"shouldDelayShow\": true")
        val manager = rig.initialize()
        rig.waitUntil("interstitial cached") { manager.isInterstitialAdReady() }
        manager.showInterstitialAd("level_complete", null, null, null)
        rig.waitUntil("ad on screen") { manager.mediation.isShowingFullScreenAd() }
        backgroundAndReturn(awaySeconds = 60)
        // The one opportunity is the level_complete show; returning while it is on screen adds
        // none, so no background interstitial is attempted.
        assertEquals(1, count("ads:view-opportunity"))
    }

    @Test
    fun updateConfigAppliesInPlaceButKeepsTheRunningMediation() {
        val manager = rig.initialize()
        val placements = mapOf("main_menu" to NullableInterstitialPlacementConfig(maxImpressionsPerDay = 5))
        val updated = manager.adsConfig!!.copy(interstitialPlacementConfigs = placements)
        manager.updateConfig(updated)
        // A placement change applies at once, without a fetch.
        assertEquals(5, maxViews())

        manager.updateConfig(updated.copy(mediation = MediationId.TEST_MEDIATION))
        // A mediation change is refused: the config stays as it was and exactly one
        // ads:config-invalid event names the field and value.
        assertEquals(updated, manager.adsConfig)
        val invalid = HostPlatform.sentEvents().single { it.name == "ads:config-invalid" }
        assertEquals("mediation", invalid.params["config_field"])
        assertEquals("TEST_MEDIATION", invalid.params["config_value"])
    }

    @Test
    fun aChangedMediationKeyIsRefusedToo() {
        // X3M is not part of this build, so its start fails, but the resolved config stays in place.
        val x3m = WildAdsConfig(mediation = MediationId.X3M, x3mConfig = X3MConfig("key-1"))
        // Starts with X3M under key-1 and no delegate.
        runBlocking { rig.manager.initialize("p", "e", SdkTestRig.PLAYER_ID, rig.activity, null, x3m) }
        rig.manager.updateConfig(x3m.copy(x3mConfig = X3MConfig("key-2")))
        // Only the key differs, yet the update is refused and reported under mediation_key.
        assertEquals(x3m, rig.manager.adsConfig)
        val invalid = HostPlatform.sentEvents().single { it.name == "ads:config-invalid" }
        assertEquals("mediation_key", invalid.params["config_field"])
    }

    @Test
    fun aFailedRefetchMarksTheRunningConfigDegradedUntilTheNextReturn() {
        rig.initialize()
        rig.server.stop()
        rig.manager.setConfigParams(mapOf("region" to "BR"))
        rig.waitUntil("refetch failed") { rig.manager.configController.isDegraded() }
        // The failed refetch keeps the running config, with cap 3, and only marks it degraded.
        assertEquals(3, maxViews())

        serve("\"maxImpressionsPerDay\": 3", "\"maxImpressionsPerDay\": 5")
        rig.server.start()
        backgroundAndReturn()
        rig.waitUntil("recovered config applied") { maxViews() == 5 }
        // The recovery fetch on return still carries the region set before the failure.
        assertEquals(listOf("BR"), rig.server.lastQuery["region"])
    }
}
