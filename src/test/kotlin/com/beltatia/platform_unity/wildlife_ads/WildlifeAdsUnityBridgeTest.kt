/*
 * Tests the Unity bridge the way the host calls it, with proxy callbacks built by hostCallback
 * that write into heard. Each test sets the Unity activity, calls initialize through the helper,
 * and then checks callback strings, query parameters or sent events. The bridge is a singleton
 * object, so tearDown stops the rig, clears the bridge's static fields by reflection and unsets
 * the activity. block is read on every evaluateDisplayAttempt, so a test can block displays
 * partway through.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.SdkTestRig
import adsmanager.core.debug.DebugActivity
import android.view.ViewGroup
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.platform.HostPlatform
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** The bridge's jobs, called as the Unity host calls them, against the configuration stand-in. */
@RunWith(RobolectricTestRunner::class)
class WildlifeAdsUnityBridgeTest {
    /**
     * Set when the test instance is built, so every test starts with an activity unless it clears
     * it itself, as the first test does.
     */
    private val rig = SdkTestRig().also { UnityPlayer.currentActivity = it.activity }
    private val bridge = WildlifeAdsUnityBridge
    private val heard = CopyOnWriteArrayList<String>()
    private val sink: (String) -> Unit = { heard += it }
    /**
     * null lets each display go ahead; a string blocks the display and becomes its failure reason.
     */
    private var block: String? = null

    @After
    fun tearDown() {
        rig.stop()
        resetBridge()
        UnityPlayer.currentActivity = null
    }

    /** Initializes through the bridge; [meanwhile] runs before the completion is awaited. */
    private fun initialize(meanwhile: () -> Unit = {}) {
        val done = CountDownLatch(1)
        // The block lambda reads the field on each call rather than taking its current value.
        initializeBridge(SdkTestRig.PLAYER_ID, sink, { block }) { done.countDown() }
        // meanwhile runs while init may still be in progress, which the delayed-init test uses to
        // show an ad before completion.
        meanwhile()
        rig.waitUntil("initialize completion") { done.count == 0L }
    }

    private fun heard(prefix: String) = heard.filter { it.startsWith(prefix) }

    /**
     * Passes one extra param, source=shop, with a count of 1.
     */
    private fun showRewarded(placement: String, opportunityId: String? = null) = bridge.showRewardedAd(
        placement, opportunityId, hostCallback("onAdRewarded", sink), hostCallback("onAdClosed", sink),
        hostCallback("onAdDisplayed", sink), arrayOf("source"), arrayOf("shop"), 1
    )

    private fun showInterstitial(placement: String) = bridge.showInterstitialAd(
        placement, null, hostCallback("onAdClosed", sink), hostCallback("onAdDisplayed", sink), arrayOf(), arrayOf(), 0
    )

    @Test
    fun initializeWaitsForAnActivityAndShowsBeforeItsCompletionFailWithMinusOne() {
        // No activity, so initialize cannot start the SDK.
        UnityPlayer.currentActivity = null
        val done = CountDownLatch(1)
        initializeBridge(SdkTestRig.PLAYER_ID, sink) { done.countDown() }
        // The completion runs at once, even though nothing started.
        assertEquals(0L, done.count)
        showRewarded("double_coins")
        // The show fails right away with code -1; the empty fields are the ad lists and ids it has
        // no data for.
        assertEquals(listOf("onAdDisplayed.onError(double_coins, 0, 0.0, 0, , , , , , -1, SDK not initialized)"), heard)
        assertFalse(bridge.isRewardedAdReady("double_coins") || bridge.evaluateShowRewardedButtonOpportunity("double_coins"))
        // Queries before init return zeros and an empty string rather than throwing.
        assertEquals(listOf(0, 0, ""), listOf(bridge.getMaxViews("main_menu", 1), bridge.getRemainingViews("main_menu", 1), bridge.getPrioritizedRewardedAds()))
        // No config request was made without an activity.
        assertEquals(0, rig.server.requestCount)

        // With an activity the SDK starts; until its completion the global callback hears -1 too.
        heard.clear()
        UnityPlayer.currentActivity = rig.activity
        // The served config turns on delayed init with a 1000 ms delay, so init is still pending
        // while meanwhile runs.
        rig.server.setScope("ads-sdk", javaClass.getResource("/config/ads-sdk.json")!!.readText()
            .replace("\"shouldDelayInit\": false", "\"shouldDelayInit\": true, \"initDelayMs\": 1000"))
        initialize {
            showInterstitial("level_complete")
            // Before completion, both the per-show onError and the global adDisplayFailed receive
            // -1.
            assertEquals(listOf("onAdDisplayed.onError(level_complete, 0, 0.0, 0, , , , , , -1, SDK not initialized)",
                "adDisplayFailed.onAdDisplayFailed(-1, SDK not initialized, 0, 0.0, level_complete, 1, , , , , )"), heard)
        }
        // Once init is done, the configured values appear: main_menu allows 3 interstitial views
        // and all 3 remain.
        assertEquals(listOf(true, false, 3, 3), listOf(bridge.isMaxImpressionsPerDayEnabled("main_menu", 1),
            bridge.evaluateShowRewardedButtonOpportunity("revive"), bridge.getMaxViews("main_menu", 1), bridge.getRemainingViews("main_menu", 1)))
        // Unit ids are joined with newlines, high before low.
        assertEquals("headless-interstitial-high\nheadless-interstitial-low", bridge.getInterstitialAdUnitIds())
        assertTrue(bridge.getSecondsToResetImpressionCount("main_menu") > 0)
    }

    @Test
    fun valuesSetBeforeInitializeReachTheSdkWhenItStartsAndLaterOnesGoStraightThrough() {
        // This first call is fully replaced by the next one; none of its keys reach the query.
        bridge.setMetadata(false, 1, "old_step", null, "old", "s|old|1", "old|1")
        bridge.setMetadata(true, 499, "", "2024-05-01T10:00:00Z", "spenders",
            "s|world|jungle\\|river\ni|level|12\nb|vip|true\nd|ratio|0.5\nt|since|2024-01-02T03:04:05Z\ni|bad|x\nno type", "country|BR\nco\\|hort|a")
        bridge.setUserConsent(false)
        bridge.setCustomEventParams(arrayOf("ab_group", "tier", ""), arrayOf("b", "gold", "x"), 3)
        // tier is overwritten to silver.
        bridge.setCustomEventParams(arrayOf("tier"), arrayOf("silver"), 1)
        bridge.removeCustomEventParams(arrayOf("ab_group"))
        // first_install_id is left out of events until clearExcludedEventParams below.
        bridge.setExcludedEventParams(arrayOf("first_install_id"))
        bridge.setConfigParams(arrayOf("region", "game_version"), arrayOf("XX", "9.9"), 2)
        // Removed before init, so game_version is not sent as 9.9.
        bridge.removeConfigParams(arrayOf("game_version"))
        initialize()

        val query = rig.server.lastQuery
        assertEquals(mapOf("paying_user" to "true", "iap_total_spend_usd_cents" to "499",
            "player_creation_date" to "2024-05-01T10:00:00Z", "segment_name" to "spenders",
            "player_segment_country" to "BR", "player_segment_co|hort" to "a", "world" to "jungle|river", "level" to "12",
            "vip" to "true", "ratio" to "0.5", "since" to "2024-01-02T03:04:05Z"),
            query.filterKeys { it.startsWith("user_metadata_") }.map { it.key.removePrefix("user_metadata_") to it.value.single() }.toMap())
        assertEquals(listOf("XX"), query["region"])
        assertFalse(query["game_version"] == listOf("9.9"))
        val start = HostPlatform.sentEvents().first { it.name == "ads:mediation-initialization-start" }.params
        // Consent is reported as the string "false"; the removed ab_group and the excluded
        // first_install_id are absent.
        assertEquals(listOf("false", "silver", null, null), listOf(start["user_consent"], start["tier"], start["ab_group"], start["first_install_id"]))

        // Once the SDK runs, the same calls go straight to it: the next event carries them.
        bridge.setMetadata(false, 0, null, null, null, "s|k|v", null)
        bridge.clearExcludedEventParams()
        bridge.setCustomEventParams(arrayOf("tier"), arrayOf("bronze"), 1)
        bridge.reportRewardedButtonAnalytics("double_coins")
        // The newest event whose name contains "button" is the one this report call produced.
        val next = HostPlatform.sentEvents().last { "button" in it.name }.params
        assertEquals(listOf("bronze", "v", "false", null), listOf(next["tier"], next["user_metadata_k"], next["user_metadata_paying_user"], next["user_metadata_world"]))
        assertTrue(next.containsKey("first_install_id"))
    }

    @Test
    fun showsAfterInitializeSendTheNineFieldsAndTheDelegateEventsReachTheHost() {
        initialize()
        rig.waitUntil("all units cached") {
            listOf("high", "low").all { bridge.isRewardedAdUnitLoaded("headless-rewarded-$it") && bridge.isInterstitialAdUnitLoaded("headless-interstitial-$it") }
        }
        heard.clear()
        // The opportunity id comes back as the fifth field of every callback.
        val id = "0b6f0d5e-0000-4000-8000-000000000001"
        showRewarded("double_coins", id)
        rig.waitUntil("rewarded closed") { heard("onAdClosed").isNotEmpty() }
        val ad = { unit: String, revenue: Double, type: Int -> "4|null|headlessNetwork|33|$revenue||headless-$unit|$type" }
        // The fields are placement, 4, the shown revenue 5.0, 0, the id, DEFAULT, the interstitial
        // list, the rewarded list and the shown ad. \\n appears because hostCallback escapes
        // newlines inside the list fields.
        val fields = "double_coins, 4, 5.0, 0, $id, DEFAULT, ${ad("interstitial-high", 3.0, 1)}\\n${ad("interstitial-low", 1.0, 1)}, " +
            "${ad("rewarded-high", 5.0, 0)}\\n${ad("rewarded-low", 2.0, 0)}, ${ad("rewarded-high", 5.0, 0)}"
        // The per-show callbacks come in the order displayed, rewarded, closed.
        assertEquals(listOf("onAdDisplayed.onSuccess($fields)", "onAdRewarded.onCallback($fields)", "onAdClosed.onCallback($fields)"), heard("on"))
        // Globally, the impression comes between displayed and rewarded; adCached is excluded
        // because the caching callbacks come at times that vary.
        assertEquals(listOf("adDisplayed.onCallback($fields)", "adImpression.onAdImpression(double_coins, ${ad("rewarded-high", 5.0, 0)})",
            "adRewarded.onCallback($fields)", "adClosed.onCallback($fields)"), heard.filter { it.startsWith("ad") && !it.startsWith("adCached") })

        // The host's evaluate callback blocks the next display with its reason (AdPresentationFailed, 3).
        heard.clear()
        // From now on evaluateDisplayAttempt returns this reason, so the next show is blocked.
        block = "tutorial running"
        showInterstitial("level_complete")
        rig.waitUntil("display failed") { heard("onAdDisplayed").isNotEmpty() }
        // A blocked display fails with code 3 and the host's reason as its message.
        assertTrue(heard("onAdDisplayed").single().run { startsWith("onAdDisplayed.onError(level_complete, 4, ") && endsWith(", 3, tutorial running)") })
        assertTrue(heard("adDisplayFailed").single().startsWith("adDisplayFailed.onAdDisplayFailed(3, tutorial running, 4, 0.0, level_complete, 1, "))
    }

    @Test
    fun bannerShowsHidesAndIsDestroyedAndTheDebugViewOpens() {
        initialize()
        val content = rig.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // 3 is BOTTOM; the banner view is added as a child of the content view.
        bridge.showBanner(3)
        rig.waitUntil("banner shown") { heard("bannerAdShown").isNotEmpty() && content.childCount == 1 }
        assertEquals("bannerAdShown.onBannerAdShown(global-banner, 4|null|headlessNetwork|33|0.5||headless-banner|2)", heard("bannerAdShown").single())
        bridge.hideBanner()
        // Hiding removes the view from content; the next showBanner adds it again and fires
        // bannerAdShown a second time.
        rig.waitUntil("banner hidden") { content.childCount == 0 }
        bridge.showBanner(0)
        rig.waitUntil("banner shown again") { heard("bannerAdShown").size == 2 && content.childCount == 1 }
        bridge.destroyBanner()
        // After destroyBanner, the content view has no children left.
        rig.waitUntil("banner destroyed") { content.childCount == 0 }

        bridge.showDebugView()
        // The debug view opens as a started DebugActivity intent, read from the Robolectric
        // shadow.
        assertEquals(DebugActivity::class.java.name, shadowOf(rig.activity).nextStartedActivity.component?.className)
    }
}
