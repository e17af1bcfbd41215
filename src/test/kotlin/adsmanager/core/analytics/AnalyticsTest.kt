/*
 * Runs the SDK's analytics through the public manager: which events are sent, the parameters they
 * carry, custom and excluded params, consent and the config-driven blacklist, suffix and revenue
 * switches. Tests change the served config or the manager, clear the event stores (HostPlatform,
 * the debug store, Singular, Firebase), act, and then read back what was recorded. sent returns
 * the params of the last event with a name, and whenReady blocks until a show's completion
 * callback has run.
 */
package adsmanager.core.analytics

import adsmanager.core.SdkTestRig
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.MemoryMonitor
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.IMediationController
import adsmanager.core.utils.WildLogger
import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.singular.sdk.Singular
import kotlinx.coroutines.MainScope
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.configserver.ConfigServer
import standin.platform.HostPlatform
import java.lang.reflect.Proxy

/** The analytics jobs through WildlifeAdsManager(activity): events, their params, and consent. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * A fresh rig per test, so the server, activity and recorded events start clean.
     */
    private val rig = SdkTestRig()

    @After
    fun tearDown() = rig.stop()

    /**
     * last throws NoSuchElementException if no event of that name was sent, which fails the test.
     */
    private fun sent(name: String) = HostPlatform.sentEvents().last { it.name == name }.params

    /**
     * waitUntil idles the main looper until the completion callback has set done.
     */
    private fun whenReady(label: String, show: (done: () -> Unit) -> Unit) {
        var done = false
        show { done = true }
        rig.waitUntil(label) { done }
    }

    private fun showRewarded(placement: String, custom: Map<String, String> = emptyMap()) = whenReady(placement) { done ->
        rig.manager.showRewardedAd(placement, null, null, null, null, custom) { _, _ -> done() }
    }

    @Test
    fun everySdkEventReachesPlatformAndDebugStoreWithTheReportersEnrichment() {
        // One rewarded unit that never loads (retried only after ten minutes) and interstitials
        // that fail to show.
        val base = Json.decodeFromString<WildAdsConfig>(ConfigServer.bundledScope("ads-sdk"))
        val units = base.testMediationConfig!!
        val broken = WildAdUnitConfig("broken", AdType.REWARDED, shouldFailLoad = true, shouldDelayLoad = false)
        // A 600 000 ms base retry delay (ten minutes) keeps the broken unit from retrying during
        // the test, so it reports cache-fail once.
        val served = base.copy(cacheConfig = CacheConfig(retryBaseDelayMs = 600_000), testMediationConfig = units.copy(
            rewardedAdUnits = units.rewardedAdUnits!! + ("broken" to broken),
            interstitialAdUnits = units.interstitialAdUnits!!.mapValues { it.value.copy(shouldFailShow = true) },
        ))
        rig.server.setScope("ads-sdk", Json.encodeToString(served))
        // 512 MiB free of 2048 MiB total, so every event is expected to report 1536 as used
        // memory.
        val memory = ActivityManager.MemoryInfo().apply { availMem = 512L shl 20; totalMem = 2048L shl 20 }
        shadowOf(rig.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
        DebugAnalyticsEventStore.shared.clear()
        Singular.clearReportedAdRevenue()
        Firebase.analytics.clearLoggedEvents()
        val manager = rig.manager
        // Set before initialize; it must show up as user_metadata_level on every event, the first
        // included.
        manager.metadata.set("7", "level")

        rig.initialize()
        // cache-fail comes from the broken unit, so the wait also covers its failed load.
        rig.waitUntil("caches settled") {
            manager.isInterstitialAdReady() && manager.isRewardedAdReady("double_coins") &&
                "ads:cache-fail" in rig.eventNames()
        }
        manager.reportRewardedButtonAnalytics("double_coins")
        manager.reportRewardedButtonAnalytics("revive") // off in the first session
        showRewarded("double_coins")
        whenReady("failed interstitial") { done ->
            manager.showInterstitialAd("level_complete", null, null, null) { _, _ -> done() }
        }
        manager.getPrioritizedRewardedAds()
        manager.setUserConsent(true)
        // Switching to TEST_MEDIATION through updateConfig is expected to send config-invalid
        // naming the mediation field.
        manager.updateConfig(manager.adsConfig!!.copy(mediation = MediationId.TEST_MEDIATION))

        val events = HostPlatform.sentEvents()
        val names = events.map { it.name }.toSet()
        val expected = listOf("initialization-start", "config-fetch", "mediation-initialization-start",
            "mediation-initialization-success", "initialization-success", "cache-request", "cache-success",
            "cache-fail", "cache-miss", "rewarded-button-view-opportunity", "rewarded-button-view-start",
            "rewarded-button-view-fail", "view-opportunity", "view-attempt", "view-start", "view-reward",
            "view-close", "view-opportunity-success", "view-fail", "view-opportunity-fail",
            "user-consent-update", "config-invalid").map { "ads:$it" }
        // The set difference lists the names that were never sent; an empty list means all of them
        // were.
        assertEquals(emptyList<String>(), expected - names)
        // The debug store may receive events in another order or a little later, so both sides are
        // sorted and the check is retried.
        rig.waitUntil("debug store holds what was sent") {
            HostPlatform.sentEvents().map { it.name to it.params }.sortedBy { it.toString() } ==
                DebugAnalyticsEventStore.shared.getEvents().map { it.name to it.params }.sortedBy { it.toString() }
        }
        // All events in a run share one runtime_id.
        assertEquals(1, events.map { it.params["runtime_id"] }.distinct().size)
        for (event in events) {
            assertEquals(event.name, "7", event.params["user_metadata_level"])
            assertEquals(listOf("512", "1536", "2048"), listOf("free", "used", "total").map { event.params["${it}_memory_mb"] })
        }
        // Mediation and its SDK version come from the adapter once it is set, not before.
        assertNull(sent("ads:initialization-start")["sdkVersion"])
        val button = sent("ads:rewarded-button-view-opportunity")
        assertEquals("HEADLESS" to "1.0.0-test", button["mediation"] to button["sdkVersion"])
        assertEquals("mediation", sent("ads:config-invalid")["config_field"])
        // The impression's revenue also goes to Singular and Firebase.
        assertEquals(listOf(5.0), Singular.reportedAdRevenue().map { it.revenue })
        assertEquals(listOf(5.0), Firebase.analytics.loggedEvents().map { it.params.getDouble("value") })
    }

    @Test
    fun customEventParamsMergeRemoveClearAndPerCallParamsWin() {
        // At WARNING level the placement override warning is still logged, so it can be counted
        // below.
        WildLogger.setLogLevel(LogLevel.WARNING)
        val manager = rig.manager
        manager.setCustomEventParams(mapOf("a" to "1", "b" to "2"))
        // Merges: b becomes 3 and placement is added, overriding the SDK's own placement key.
        manager.setCustomEventParams(mapOf("b" to "3", "placement" to "global"))
        manager.removeCustomEventParams(setOf("a"))
        // Before initialization the show fails its rules, which still reports the opportunity.
        manager.showRewardedAd("double_coins", null, null, null, null, mapOf("placement" to "call"))
        manager.reportRewardedButtonAnalytics("double_coins")
        val opportunity = sent("ads:view-opportunity")
        // a was removed, b keeps its merged value, and the per-call placement beats the global
        // one.
        assertEquals(listOf(null, "3", "call"), listOf("a", "b", "placement").map { opportunity[it] })
        assertEquals("call", sent("ads:view-opportunity-fail")["placement"])
        assertEquals("global", sent("ads:rewarded-button-view-fail")["placement"])
        // One warning for the SDK's placement key, however many events it overrode.
        assertEquals(1, ShadowLog.getLogsForTag("WildAds").count { "'placement'" in it.msg })

        manager.clearCustomEventParams()
        manager.reportRewardedButtonAnalytics("double_coins")
        val cleared = sent("ads:rewarded-button-view-fail")
        // Once the custom params are cleared, the SDK's own placement value comes back.
        assertEquals("double_coins", cleared["placement"])
        assertFalse(cleared.containsKey("b"))
    }

    @Test
    fun excludedParamsLeaveEveryLaterEventCustomOnesIncluded() {
        val manager = rig.manager
        manager.setCustomEventParams(mapOf("team" to "red"))
        // Exclusion drops SDK keys like runtime_id and placement as well as custom ones, but only
        // for the names listed.
        manager.setExcludedEventParams(setOf("runtime_id", "team", "placement"))
        manager.reportRewardedButtonAnalytics("double_coins")
        val excluded = sent("ads:rewarded-button-view-fail")
        assertEquals(emptyList<String>(), listOf("runtime_id", "team", "placement").filter { it in excluded })
        assertTrue(excluded.containsKey("opportunity_id"))

        manager.clearExcludedEventParams()
        manager.reportRewardedButtonAnalytics("double_coins")
        assertTrue(sent("ads:rewarded-button-view-fail").keys.containsAll(listOf("runtime_id", "team", "placement")))
    }

    @Test
    fun userConsentIsReportedOnEveryCallPersistedAndToldToMediationOnlyOnChange() {
        ConsentManager.clear()
        val told = mutableListOf<String>()
        // The proxy records each called method name and returns null, which works only for methods
        // that return Unit or a nullable type.
        val mediation = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediationController::class.java)) { _, method, _ ->
            told.add(method.name); null
        } as IMediationController
        val memory = MemoryMonitor(rig.activity)
        // A manager with this mediation proxy so consent calls can be counted, reusing the rig
        // manager's placement manager and bid floor calculator.
        val manager = WildlifeAdsManager(rig.activity, memory, rig.manager.placementManager, stub(),
            AnalyticsReporter(HostPlatform(rig.activity), memory), rig.manager.bidFloorCalculator,
            MainScope(), MainScope(), ProcessLifecycleOwner.get(), mediation)

        val changes = listOf(true, true, false).map { consent ->
            manager.setUserConsent(consent)
            sent("ads:user-consent-update").let { it["user_consent"] + "/" + it["consent_changed"] }
        }
        // Each call reports the current consent; consent_changed is true only when the value
        // differs from the stored one.
        assertEquals(listOf("true/true", "true/false", "false/true"), changes)
        assertEquals(2, told.count { it == "onConsentChanged" })
        val prefs = rig.activity.getSharedPreferences("WildAds_Consent", Context.MODE_PRIVATE)
        // Read with a default of true, so false proves the last value was written.
        assertEquals(false, prefs.getBoolean("user_consent", true))
    }

    @Test
    fun configListsDropOrSuffixEventsAndTheRevenueSwitchesStopTracking() {
        val manager = rig.initialize()
        manager.updateConfig(manager.adsConfig!!.copy(
            analyticsBlacklist = listOf("ads:rewarded-button-view-.*"),
            analyticsLibSuffixList = listOf("ads:view-opportunity", "ads:rewarded-button-view-start"),
            trackSingularRevenue = false,
            trackFirebaseAnalytics = false,
        ))
        rig.waitUntil("rewarded ready") { manager.isRewardedAdReady("double_coins") }
        // Cleared after setup, so only the events of the calls below are checked.
        DebugAnalyticsEventStore.shared.clear()
        HostPlatform.clearSentEvents()
        Singular.clearReportedAdRevenue()
        Firebase.analytics.clearLoggedEvents()

        manager.reportRewardedButtonAnalytics("double_coins")
        showRewarded("double_coins")
        // Blacklisting wins over the suffix list, and a pattern must match the whole name.
        for (names in listOf(rig.eventNames(), DebugAnalyticsEventStore.shared.getEvents().map { it.name })) {
            assertTrue(names.toString(), "ads:view-opportunity_lib" in names && "ads:view-opportunity-success" in names)
            // rewarded-button-view-start is on both lists and is expected to be dropped, so the
            // blacklist wins over the suffix.
            assertEquals(emptyList<String>(), names.filter { "rewarded-button" in it || it == "ads:view-opportunity" })
        }
        assertEquals(emptyList<Any>(), Singular.reportedAdRevenue() + Firebase.analytics.loggedEvents())
    }

    /**
     * Every method of the stub returns null, so it suits only interfaces whose called methods
     * return Unit or a nullable type; a primitive return type would throw on unboxing.
     */
    private inline fun <reified T> stub(): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T
}
