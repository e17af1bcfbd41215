/*
 * Runs the ads manager end to end under Robolectric, once per mediation setting, against the rig's
 * configuration server. serve rewrites the bundled ads-sdk config before each initialize, so a
 * test calls it before the rig initializes. idleUntil advances the paused main looper in 50 ms
 * steps while it polls, so delayed SDK callbacks get to fire. cacheAndShowAll drives the shared
 * flow of cache, rewarded, interstitial and banner, and revenueUnits then reads which ad units the
 * ads:revenue events named.
 */
package adsmanager.core.mediation

import adsmanager.core.SdkTestRig
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.debug.getLoadStateSnapshots
import adsmanager.core.internal.utils.ConsentManager
import android.os.Looper
import com.applovin.sdk.AppLovinPrivacySettings
import com.unity3d.mediation.LevelPlay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.platform.HostPlatform
import java.time.Duration

/** MAX and LevelPlay through WildlifeAdsManager(activity), on their SDK stand-ins; X3M is refused. */
@RunWith(RobolectricTestRunner::class)
class MaxLevelPlayMediationTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own rig, and tearDown
     * stops it.
     */
    private val rig = SdkTestRig()

    @After
    fun tearDown() = rig.stop()

    /** Serves the bundled ads-sdk config with [mediation] and the given keys set to JSON values. */
    private fun serve(mediation: String, vararg entries: Pair<String, String>) {
        // The resource is read again on every call, so a second serve in the same test starts from
        // the bundled file and does not keep the first call's keys.
        val base = Json.parseToJsonElement(javaClass.getResource("/config/ads-sdk.json")!!.readText()).jsonObject
        // Each value is parsed as JSON, so "false" becomes a boolean and a units(...) string
        // becomes an object.
        val changes = entries.associate { (key, json) -> key to Json.parseToJsonElement(json) }
        // Map plus lets later keys win: the given entries replace base keys of the same name, and
        // mediation is applied last, so it is always the one passed in.
        rig.server.setScope("ads-sdk", JsonObject(base + changes + ("mediation" to JsonPrimitive(mediation))).toString())
    }

    /**
     * Gives one unit per format, with ids prefix-inter, prefix-rew and prefix-banner. extra is
     * pasted raw before the closing brace, so it has to start with a comma, as the explicit-load
     * test's flag does.
     */
    private fun units(keyName: String, prefix: String, extra: String = "") =
        """{"$keyName": "key-1", "interstitialAdUnits": [{"adUnitId": "$prefix-inter"}],
           "rewardedAdUnits": [{"adUnitId": "$prefix-rew"}], "bannerAdUnits": [{"adUnitId": "$prefix-banner"}]$extra}"""

    /** Waits while the stand-ins' delayed main-looper work runs. */
    private fun idleUntil(what: String, condition: () -> Boolean) = rig.waitUntil(what) {
        // Advancing virtual time runs posted and delayed main-looper work before the condition is
        // checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * A set, so repeated revenue events for the same unit count once and the order of events does
     * not matter.
     */
    private fun revenueUnits(mediation: String) = HostPlatform.sentEvents()
        .filter { it.name == "ads:revenue" && it.params["mediation"] == mediation }
        .map { it.params["provider_placement_id"] }.toSet()

    /** Initializes, caches, shows a rewarded and an interstitial ad and the banner. */
    private fun cacheAndShowAll(): WildlifeAdsManager {
        val manager = rig.initialize()
        assertTrue(manager.initialized)
        // Both formats have to be cached before the shows below, or the shows would fail rather
        // than close.
        idleUntil("ads cached") { manager.isInterstitialAdReady() && manager.isRewardedAdReady("double_coins") }
        val closed = mutableListOf<String>()
        manager.showRewardedAd("double_coins", null, { closed.add("rewarded") }, { closed.add("closed") }, null)
        idleUntil("rewarded closed") { "closed" in closed }
        manager.showInterstitialAd("level_complete", null, { closed.add("interstitial") }, null)
        idleUntil("interstitial closed") { "interstitial" in closed }
        assertEquals(listOf("rewarded", "closed", "interstitial"), closed)
        manager.showBanner(BannerAutoPosition.BOTTOM)
        // The banner is confirmed through the delegate's recorded events, not through a revenue
        // event.
        idleUntil("banner shown") { "bannerShown" in rig.delegate.events }
        return manager
    }

    @Test
    fun maxCachesAndShowsRewardedInterstitialAndBannerReportingRevenue() {
        serve("MAX", "maxConfig" to units("sdkKey", "max"))
        cacheAndShowAll()
        // Under MAX, the banner's unit is reported in a revenue event along with the two
        // full-screen units.
        assertEquals(setOf("max-rew", "max-inter", "max-banner"), revenueUnits("MAX"))
    }

    @Test
    fun levelPlayCachesAndShowsRewardedInterstitialAndBanner() {
        serve("LEVEL_PLAY", "levelPlayConfig" to units("appKey", "lp"))
        cacheAndShowAll()
        // Under LevelPlay the banner still shows, but the exact-set check means only the rewarded
        // and interstitial units are expected in revenue events.
        assertEquals(setOf("lp-rew", "lp-inter"), revenueUnits("LEVEL_PLAY"))
    }

    @Test
    fun consentSetBeforeAndAfterInitReachesMaxAndLevelPlay() {
        // Each entry pairs a mediation name and its config key with a read of that SDK's own
        // consent state.
        val sdks = listOf(
            Triple("MAX", "maxConfig" to units("sdkKey", "max")) { AppLovinPrivacySettings.hasUserConsent(rig.activity) },
            Triple("LEVEL_PLAY", "levelPlayConfig" to units("appKey", "lp")) { LevelPlay.getConsent() },
        )
        for ((mediation, config, sdkConsent) in sdks) {
            serve(mediation, config)
            // A new manager for each SDK, with consent set before initialize, checks that consent
            // given early reaches the SDK at init.
            val manager = WildlifeAdsManager(rig.activity)
            manager.setUserConsent(true)
            rig.initialize(target = manager)
            assertEquals(mediation, true, sdkConsent())
            // After init, a consent change has to reach the SDK straight away, with no second
            // initialize.
            manager.setUserConsent(false)
            assertEquals(mediation, false, sdkConsent())
        }
        ConsentManager.clear()
    }

    @Test
    fun explicitAdUnitLoadOnMaxRunsOnlyWhenServedNotDisabled() {
        // The same test runs with the flag on and then off, and each pass serves a new config.
        for (disabled in listOf(true, false)) {
            val flag = ""","disableExplicitAdUnitLoad": $disabled"""
            // autoCacheAds is off, so the only load that can be running is the explicit one.
            serve("MAX", "maxConfig" to units("sdkKey", "max", flag), "autoCacheAds" to "false")
            val manager = rig.initialize(target = WildlifeAdsManager(rig.activity))
            @Suppress("DEPRECATION")
            manager.loadRewardedAd("max-rew")
            // The unit reports loading only when the explicit load is not disabled.
            assertEquals(!disabled, manager.getLoadStateSnapshots().single { it.adUnitId == "max-rew" }.isLoading)
            // When the load ran, the test waits until the rewarded placement is ready before the
            // next pass serves a new config.
            if (!disabled) idleUntil("explicit load") { manager.isRewardedAdReady("double_coins") }
        }
    }

    @Test
    fun x3mFailsAsMediationInitFailureAndCanBeRetriedWithAnotherConfig() {
        // X3M gets a valid-looking config of its own, so the failure comes from the mediation
        // choice and not from missing keys.
        serve("X3M", "x3mConfig" to """{"appKey": "key-1"}""")
        rig.initialize()
        assertFalse(rig.manager.initialized)
        // last picks this attempt's failure event even if earlier events were sent.
        val fail = HostPlatform.sentEvents().last { it.name == "ads:initialization-fail" }
        assertEquals(SdkInitFailureReason.MEDIATION_INIT_FAILED.value, fail.params["failure_reason"])
        assertEquals("X3M mediation is not part of this build", fail.params["error_description"])

        // Serving a supported mediation and initializing again on the same rig succeeds, so a
        // failed init does not block a retry.
        serve("LEVEL_PLAY", "levelPlayConfig" to units("appKey", "lp"))
        rig.initialize()
        assertTrue(rig.manager.initialized)
    }
}
