/*
 * Runs full-screen ad jobs (caching strategies, retries, shows, fallbacks, swaps, placement rules
 * and daily limits) against a manager from SdkTestRig, with each test first rewriting the served
 * "ads-sdk" scope through serve and units and then initializing. Each test starts asynchronous
 * work and then blocks in rig.waitUntil, which idles the main looper until the work has run. show
 * records every show callback in arrival order and keeps the last completed AdOpportunityData in
 * data, which later assertions read. delegateEvents drains the RecordingDelegate's list, so each
 * call sees only the delegate events that came after the previous call.
 */
package adsmanager.core

import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.wildMediation.WildFullScreenAd
import android.app.ActivityManager
import android.view.View
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.configserver.ConfigServer
import standin.platform.HostPlatform
import java.time.Clock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** Full-screen jobs through WildlifeAdsManager(activity), with configs from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FullScreenAdsTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own server,
     * started Activity, delegate and manager.
     */
    private val rig = SdkTestRig()
    /**
     * Written by the completed callback of show, so it holds the data of the most recent completed
     * show, or null before any show completes; the tests dereference it with !! only after a show.
     */
    private var data: AdOpportunityData? = null

    /**
     * Cancels the uiScope and asyncScope of every manager the rig built or initialized, stops the
     * server and clears the URL property, so no caching or retries carry over into the next test.
     */
    @After
    fun tearDown() = rig.stop()

    /** Serves the bundled ads-sdk scope with [keys] replaced by raw JSON. */
    private fun serve(vararg keys: Pair<String, String>) {
        // Map plus lets later entries win, so each key passed in replaces the bundled entry of
        // that name whole. Each value is parsed as raw JSON, which is why a string value needs its
        // own quotes, as in "\"TEST_MEDIATION\"".
        val base = Json.parseToJsonElement(ConfigServer.bundledScope("ads-sdk")).jsonObject
        rig.server.setScope("ads-sdk", JsonObject(base + keys.associate { (k, v) -> k to Json.parseToJsonElement(v) }).toString())
    }

    /** Headless units that load and show at once; ids starting with "r" are rewarded, ids with "bad" fail to load. */
    private fun units(vararg ids: Pair<String, Double>): Pair<String, String> {
        // Splits the ids by their first letter, so units("i1" to 1.0, "r-bad" to 1.0) puts i1
        // among the interstitials and r-bad among the rewarded units with shouldFailLoad true.
        // joinToString's default ", " separator yields valid JSON object members.
        fun map(rewarded: Boolean) = ids.filter { it.first.startsWith("r") == rewarded }.joinToString { (id, revenue) ->
            """"$id": {"adUnitId": "$id", "adType": "${if (rewarded) "rewarded" else "interstitial"}", "revenue": $revenue,
            "networkName": "vungle", "shouldDelayLoad": false, "shouldFailLoad": ${"bad" in id}, "shouldDelayShow": false}"""
        }
        // Banner units are always empty; the pair returned plugs straight into serve's vararg as
        // the testMediationConfig key.
        return "testMediationConfig" to """{"interstitialAdUnits": {${map(false)}}, "rewardedAdUnits": {${map(true)}}, "bannerAdUnits": {}}"""
    }

    /** Shows and, with [await], waits for onAdCompleted; the list fills with the callbacks in order. */
    private fun show(placement: String, rewarded: Boolean = true, manager: WildlifeAdsManager = rig.manager, await: Boolean = true): List<String> {
        // A copy-on-write list lets the test thread read the list in waitUntil while callbacks
        // append to it.
        val calls = CopyOnWriteArrayList<String>()
        // A null error prints as "null", so a clean display records "displayed:null". The trailing
        // Unit gives each lambda the Unit return type the show methods take.
        val displayed = { _: AdOpportunityData, e: AdError? -> calls += "displayed:${e?.errorCode()}"; Unit }
        // data is assigned before "completed" is added, so a waiter that sees the completed entry
        // also finds data set.
        val completed = { d: AdOpportunityData, e: AdError? -> data = d; calls += "completed:${e?.errorCode()}"; Unit }
        if (rewarded) {
            manager.showRewardedAd(placement, null, { calls += "rewarded" }, { calls += "closed" }, displayed, emptyMap(), completed)
        } else {
            manager.showInterstitialAd(placement, null, { calls += "closed" }, displayed, emptyMap(), completed)
        }
        // Any completed entry ends the wait, error ones included. With await false the caller can
        // act while the ad is still on screen.
        if (await) rig.waitUntil("$placement completed") { calls.any { it.startsWith("completed") } }
        return calls
    }

    /** The delegate's events since the last call, without cache events. */
    private fun delegateEvents(): List<String> = synchronized(rig.delegate.events) {
        rig.delegate.events.filter { it != "cached" }.also { rig.delegate.events.clear() }
    }

    private fun timeline(manager: WildlifeAdsManager) = manager.mediation.getLoadTimeline()

    private companion object {
        val I = AdType.INTERSTITIAL
        val R = AdType.REWARDED
    }

    /**
     * With maxParallelLoads 1 the interstitial requests must not overlap: each success comes
     * before the next request. Four successes are awaited, three interstitials plus r1.
     */
    @Test
    fun parallelCachingKeepsToMaxParallelLoads() {
        serve("cacheConfig" to """{"strategy": "PARALLEL", "maxParallelLoads": 1}""",
            units("i1" to 1.0, "i2" to 2.0, "i3" to 3.0, "r1" to 1.0))
        val m = rig.initialize()
        rig.waitUntil("cached") { timeline(m).count { it.event == "success" } == 4 }
        // The expected list is request, success repeated three times, one pair per interstitial
        // unit.
        assertEquals(List(3) { listOf("request", "success") }.flatten(), timeline(m).filter { it.adType == I }.map { it.event })
    }

    @Test
    fun phasedSerialCachingLoadsOneUnitAtATimeRewardedFirst() {
        // Serial caching is expected to finish both rewarded units, one at a time, before any
        // interstitial request: four units times two events gives the eight timeline entries
        // awaited below.
        serve("cacheConfig" to """{"strategy": "SERIAL", "serialInitialLoadCount": 1}""",
            units("i1" to 1.0, "i2" to 2.0, "r1" to 1.0, "r2" to 2.0))
        val m = rig.initialize()
        rig.waitUntil("cached") { timeline(m).size == 8 }
        val pair = listOf("request", "success")
        assertEquals((pair + pair).map { "REWARDED $it" } + (pair + pair).map { "INTERSTITIAL $it" },
            timeline(m).map { "${it.adType} ${it.event}" })
    }

    @Test
    fun aFailingUnitIsRetriedWithHybridBackoffAndAFloorPerRetry() {
        // Only r-bad fails, so its timeline entries show the retry timing and the bid floor sent
        // on each attempt.
        serve("cacheConfig" to """{"strategy": "HYBRID", "hybridImmediateRetryWindow": 2, "hybridFixedRetryDelayMs": 10,
                "hybridRetryBaseDelayMs": 1000, "hybridRetryMaxDelayMs": 20000, "foregroundBackoffResetMs": 600000}""",
            "bidFloorConfig" to """{"enabled": true, "algorithm": "CORRIDORS", "corridorsBidFloorConfig": {"corridors": {"default": [3.0, 2.0, 1.0]}}}""",
            units("i1" to 1.0, "r-bad" to 1.0))
        val m = rig.initialize()
        fun entries(event: String) = timeline(m).filter { it.adUnitId == "r-bad" && it.event == event }
        rig.waitUntil("four attempts") { entries("fail").size >= 4 }
        val fails = entries("fail").map { it.timestamp }
        // The first gap falls inside the two-attempt immediate window (10 ms fixed delay), so it
        // stays under 500 ms. The third-to-fourth gap is expected to follow the 1000 ms base
        // delay, so it must be at least 900 ms.
        assertTrue(fails.toString(), fails[1] - fails[0] < 500 && fails[3] - fails[2] >= 900)
        // The floor steps down the default corridor 3.0, 2.0, 1.0, and the fourth request is
        // expected to carry 0.0 once the list is used up.
        assertEquals(listOf(3.0, 2.0, 1.0, 0.0).map { "bid floor $it" }, entries("request").take(4).map { it.detail })
        // r-bad is the only rewarded unit and never loads, so double_coins cannot be ready.
        assertFalse(m.isRewardedAdReady("double_coins"))
    }

    @Test
    fun showsRunCallbacksInOrderTellTheDelegateAndCountTheImpressionOnlyRewardedRewards() {
        val m = rig.initialize()
        rig.waitUntil("rewarded ready") { m.isRewardedAdReady("double_coins") }
        // The show callbacks never report the impression; it reaches only the delegate, as the
        // next assertion shows.
        assertEquals(listOf("displayed:null", "rewarded", "closed", "completed:null"), show("double_coins"))
        assertEquals(listOf("displayed", "impression", "rewarded", "closed"), delegateEvents())
        assertEquals("headless-rewarded-high", data!!.displayedAdInfos.single().adUnitId)
        // One rewarded impression is expected to lower double_coins' remaining views to 9.
        assertEquals(9, m.getRemainingViews("double_coins", R))
        rig.waitUntil("interstitial ready") { m.isInterstitialAdReady() }
        assertEquals(listOf("displayed:null", "closed", "completed:null"), show("level_complete", false))
        assertEquals(listOf("displayed", "impression", "closed"), delegateEvents())
        assertEquals("headless-interstitial-high", data!!.displayedAdInfos.single().adUnitId)
    }

    @Test
    fun withNothingCachedAShowGetsAdNotReadyUnlessTheDelegateBlocksItFirst() {
        // With caching off, nothing loads before the first show, so it fails with AdNotReady.
        serve("autoCacheAds" to "false")
        val m = rig.initialize()
        assertFalse(m.isRewardedAdReady("double_coins") || m.isInterstitialAdReady())
        assertEquals(listOf("displayed:AdNotReady", "completed:AdNotReady"), show("double_coins"))
        // The delegate's refusal is expected to win over the still-missing ad, so the delegate
        // check must come before the readiness check.
        rig.delegate.block = AdError.AdPresentationFailed("game busy")
        assertEquals(listOf("displayed:AdPresentationFailed", "completed:AdPresentationFailed"), show("double_coins"))
        assertEquals(listOf("displayFailed:AdNotReady", "displayFailed:AdPresentationFailed"), delegateEvents())
    }

    @Test
    fun aTestMediationAdStaysOnScreenUntilClosedAndASecondShowIsRefused() {
        // Test mediation ads stay up until their close view is clicked, so the first show is not
        // awaited.
        serve("mediation" to "\"TEST_MEDIATION\"", units("i1" to 1.0, "r1" to 2.0))
        val m = rig.initialize()
        rig.waitUntil("ready") { m.isRewardedAdReady("double_coins") && m.isInterstitialAdReady() }
        val first = show("double_coins", await = false)
        rig.waitUntil("ad on screen") { "displayed:null" in first }
        // A second show while the first is on screen completes at once with AlreadyShowingAd,
        // interstitial or not.
        assertEquals(listOf("displayed:AlreadyShowingAd", "completed:AlreadyShowingAd"), show("level_complete", false))
        val close = ArrayList<View>().also {
            // The close control is found by content description on the activity's window; single()
            // also asserts there is exactly one.
            rig.activity.window.decorView.findViewsWithText(it, WildFullScreenAd.CLOSE_DESCRIPTION, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }
        close.single().performClick()
        rig.waitUntil("closed") { "completed:null" in first }
        assertEquals(listOf("displayed:null", "rewarded", "closed", "completed:null"), first)
        assertEquals(MediationId.TEST_MEDIATION, data!!.displayedAdInfos.single().mediationId)
    }

    @Test
    fun aSwapShowsAPayingInterstitialThatRewardsOnCloseUnlessItsNetworkIsBlocked() {
        // The interstitial pays 3.0 against the rewarded unit's 1.0, which is expected to make the
        // swap placement show the interstitial.
        serve(units("i1" to 3.0, "r1" to 1.0),
            "rewardedPlacementConfigs" to """{"swap": {"adTypeSwapConfig": {"enabled": true}},
                "swap_blocked": {"adTypeSwapConfig": {"enabled": true, "blockedAdNetworkNames": ["Vungle"]}}}""")
        // While this latch is held, the delegate's adCached for an interstitial blocks, so i1's
        // load has not finished when the ad is shown. The latch is released right after the show.
        val hold = CountDownLatch(1).also { rig.delegate.holdInterstitialCached = it }
        val m = rig.initialize()
        rig.waitUntil("ready") { m.isInterstitialAdReady() && m.isRewardedAdUnitLoaded("r1") }
        // i1's load is still finishing while it is shown; the refill after the show must not lose it.
        assertEquals(listOf("displayed:null", "rewarded", "closed", "completed:null"), show("swap"))
        hold.countDown()
        assertEquals(AdStrategy.SWAP_AD to I, data!!.impressionStrategy to data!!.displayedAdInfos.single().adType)
        rig.waitUntil("interstitial again") { m.isInterstitialAdReady() }
        // The units declare the network as "vungle", yet the "Vungle" entry in the block list is
        // expected to apply, so the show falls back to the rewarded ad with the DEFAULT strategy.
        show("swap_blocked")
        assertEquals(AdStrategy.DEFAULT to R, data!!.impressionStrategy to data!!.displayedAdInfos.single().adType)
    }

    @Test
    fun fallbacksShowTheOtherTypeAndOnlyARewardedPlacementRewards() {
        serve("autoCacheAds" to "false", units("i1" to 1.0, "r1" to 1.0),
            "rewardedPlacementConfigs" to """{"double_coins": {}, "rv_fallback": {"enableFallbackToInterstitial": true}}""",
            "interstitialPlacementConfigs" to """{"int_fallback": {"enableFallbackToRewarded": true}}""")
        val m = rig.initialize()
        // With caching off, only i1 is loaded, so any rewarded show must come from the
        // interstitial fallback.
        m.loadInterstitialAd("i1")
        rig.waitUntil("interstitial loaded") { m.isInterstitialAdUnitLoaded("i1") }
        // rv_fallback counts as ready through its fallback; double_coins has no fallback and is
        // not ready.
        assertTrue(m.isRewardedAdReady("rv_fallback"))
        assertFalse(m.isRewardedAdReady("double_coins"))
        assertEquals(listOf("displayed:null", "rewarded", "closed", "completed:null"), show("rv_fallback"))
        assertEquals(listOf("displayed", "impression", "rewarded", "closed"), delegateEvents())
        m.loadRewardedAd("r1")
        rig.waitUntil("rewarded loaded") { m.isRewardedAdUnitLoaded("r1") }
        // A rewarded ad shown for an interstitial placement gives no reward callback.
        assertEquals(listOf("displayed:null", "closed", "completed:null"), show("int_fallback", false))
        assertEquals(listOf("displayed", "impression", "closed"), delegateEvents())
        assertEquals(R, data!!.displayedAdInfos.single().adType)
    }

    @Test
    fun placementRulesRefuseBeforeAnythingIsShown() {
        serve("memoryConfig" to """{"enabled": true, "minimumMemoryToShowInterstitial": 100}""",
            "interstitialPlacementConfigs" to """{"off": {"enabled": false}, "paid": {"enabledForPayingUser": false},
                "timed": {"enableTimerBetweenImpressions": true, "minIntervalBetweenImpressions": 60}}""")
        // The shadow ActivityManager sets the memory the SDK sees: 1 shl 32 bytes passes the
        // configured minimum, and 1 shl 20 bytes later falls below it.
        val memory = shadowOf(rig.activity.getSystemService(ActivityManager::class.java))
        memory.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 32 })
        val m = rig.initialize()
        rig.waitUntil("interstitial ready") { m.isInterstitialAdReady() }
        // Each refusal comes from a rule before any display, so the refused shows never reach the
        // delegate's displayed event.
        assertEquals("displayed:DisabledPlacement", show("off", false).first())
        assertEquals("displayed:BreaksFirstSessionRule", show("revive").first())
        m.metadata.setPayingUser(true)
        assertEquals("displayed:BreaksPayingUserRule", show("paid", false).first())
        m.metadata.setPayingUser(false)
        assertEquals("displayed:null", show("timed", false).first())
        // The second timed show comes straight after the first, well inside the 60-second
        // interval.
        assertEquals("displayed:BreaksIntervalRule", show("timed", false).first())
        memory.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 20 })
        assertEquals("displayed:MemoryLimitReached", show("level_complete", false).first())
        // Only the first timed show was displayed.
        assertEquals(1, delegateEvents().count { it == "displayed" })
    }

    @Test
    fun dailyLimitCountsSurviveARestartAndResetOnceOnANewDay() {
        // The global limit of one per day governs a placement without its own config. main_menu is
        // expected to allow three, per the bundled placement config.
        serve("globalInterstitialPlacementConfig" to """{"minIntervalBetweenImpressions": 0, "maxImpressionsPerDayEnabled": true, "maxImpressionsPerDay": 1}""")
        val m = rig.initialize()
        rig.waitUntil("interstitial ready") { m.isInterstitialAdReady() }
        // A placement with no config of its own: its state comes only when it is first asked for.
        show("unlisted", false)
        repeat(3) {
            rig.waitUntil("interstitial ready") { m.isInterstitialAdReady() }
            show("main_menu", false)
        }
        // The fourth main_menu show in a day is refused.
        assertEquals("displayed:DailyLimitReached", show("main_menu", false).first())
        assertTrue(m.isMaxImpressionsPerDayEnabled("main_menu", I))
        assertEquals(3 to 0, m.getMaxViews("main_menu", I) to m.getRemainingViews("main_menu", I))
        assertTrue(m.getSecondsToResetImpressionCount("main_menu") in 1..86_400)
        // A new manager on the same activity must read the persisted count, so main_menu is still
        // at 0.
        val restarted = rig.initialize(target = WildlifeAdsManager(rig.activity))
        assertEquals(0, restarted.getRemainingViews("main_menu", I))
        // DateChecker.clock is shared, so a clock one day ahead makes the counts reset. The
        // finally block restores it so later tests see the real date.
        DateChecker.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1))
        try {
            assertEquals(3, restarted.getRemainingViews("main_menu", I))
            assertEquals(1, restarted.getRemainingViews("unlisted", I))
            rig.waitUntil("interstitial ready") { restarted.isInterstitialAdReady() }
            show("main_menu", false, manager = restarted)
            // After the reset, one show lowers 3 to 2, so the reset happens once and not on every
            // check.
            assertEquals(2, restarted.getRemainingViews("main_menu", I))
        } finally {
            DateChecker.clock = Clock.systemDefaultZone()
        }
    }

    @Test
    fun aReportedRewardedButtonLendsItsOpportunityIdToTheNextShow() {
        // Before initialize the button opportunity is always refused. After it, revive is refused
        // under the first-session rule.
        assertFalse(rig.manager.evaluateShowRewardedButtonOpportunity("double_coins"))
        val m = rig.initialize()
        assertTrue(m.evaluateShowRewardedButtonOpportunity("double_coins"))
        assertFalse(m.evaluateShowRewardedButtonOpportunity("revive"))
        m.reportRewardedButtonAnalytics("revive")
        m.reportRewardedButtonAnalytics("double_coins")
        // A snapshot: only the four button events sent so far, in order.
        val events = HostPlatform.sentEvents().filter { it.name.startsWith("ads:rewarded-button-view") }
        assertEquals(listOf("opportunity", "fail", "opportunity", "start"), events.map { it.name.substringAfterLast('-') })
        assertEquals("BreaksFirstSessionRule", events[1].params["error_code"])
        repeat(2) {
            rig.waitUntil("rewarded ready") { m.isRewardedAdReady("double_coins") }
            show("double_coins")
            // Only the first show after the report reuses the start event's opportunity_id; the
            // second gets its own.
            assertEquals(it == 0, events[3].params["opportunity_id"] == data!!.opportunityId)
        }
    }

    @Test
    fun perAdUnitCallsAnswerFromTheCachesAndAppEventsReachTheMediation() {
        serve(units("i1" to 1.0, "r-low" to 1.0, "r-high" to 4.0))
        // Before initialize, a per-unit load throws and the unit lists are empty.
        assertThrows(AdError.MediationNotInitialized::class.java) { rig.manager.loadRewardedAd("r-low") }
        assertEquals(emptyList<String>(), rig.manager.getRewardedAdUnitIds())
        val m = rig.initialize()
        rig.waitUntil("cached") { m.isRewardedAdUnitLoaded("r-low") && m.isRewardedAdUnitLoaded("r-high") && m.isInterstitialAdUnitLoaded("i1") }
        assertFalse(m.isInterstitialAdUnitLoaded("r-low"))
        assertEquals(listOf("i1") to listOf("r-low", "r-high"), m.getInterstitialAdUnitIds() to m.getRewardedAdUnitIds())
        // A rewarded id passed to the interstitial load throws IncompatibleConfig instead of
        // loading.
        assertThrows(AdError.IncompatibleConfig::class.java) { m.loadInterstitialAd("r-low") }
        // Ordered by revenue, highest first: r-high (4.0) before r-low (1.0), the reverse of
        // config order.
        assertEquals(listOf("r-high", "r-low"), m.getPrioritizedRewardedAds().map { it.adUnitId })
        assertTrue("ads:cache-miss" in rig.eventNames())
        m.trackAppEvent("level_up", mapOf("level" to "3"))
        // The headless mediation logs app events under the WildAds tag, with the params in Kotlin
        // map form.
        assertTrue(ShadowLog.getLogsForTag("WildAds").any { it.msg == "HEADLESS app event level_up {level=3}" })
    }
}
