/*
 * Robolectric tests for banners shown through the manager that SdkTestRig builds on a test
 * activity. Most tests first serve the bundled ads config, possibly with text edits, and
 * initialize. They then call showBanner, hideBanner or destroyBanner and advance the paused main
 * looper by hand, so refresh timers and retries fire only when idleFor moves the clock. Results
 * are read three ways: the banner view among the activity's content children, the delegate's
 * bannerShown and impression events in order, and counts of the analytics events the rig records.
 */
package adsmanager.core

import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.configuration.BannerPlacementConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MemoryConfig
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInstrumentation
import standin.platform.HostPlatform

/** Banners through WildlifeAdsManager(activity), on a density-2 screen (320x50 dp is 640x100 px). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class BannerTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own rig, which
     * tearDown stops.
     */
    private val rig = SdkTestRig()
    /**
     * This is a getter, so every use reads rig.manager at that moment rather than a value captured
     * at construction.
     */
    private val manager get() = rig.manager

    @After
    fun tearDown() = rig.stop()

    /** Serves the bundled ads config with [edits] (text replacements) and initializes with it. */
    private fun start(vararg edits: Pair<String, String>) {
        var json = javaClass.getResource("/config/ads-sdk.json")!!.readText()
        // Each edit must find its text, so a changed config file fails here with the missing text
        // as the message instead of serving an unedited config; replace changes every occurrence.
        edits.forEach { (from, to) -> assertTrue(from, from in json); json = json.replace(from, to) }
        rig.server.setScope("ads-sdk", json)
        rig.initialize()
    }

    private fun banner(): View? {
        val content = rig.activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The banner is the content child whose elevation is exactly 1000f; the result is null
        // when none is attached, which the hide and destroy checks rely on.
        return (0 until content.childCount).map { content.getChildAt(it) }.firstOrNull { it.elevation == 1000f }
    }

    private fun params() = banner()!!.layoutParams as FrameLayout.LayoutParams
    private fun bannerEvents() = rig.delegate.events.filter { it == "bannerShown" || it == "impression" }
    private fun count(name: String) = rig.eventNames().count { it == name }
    /**
     * Moves the main looper's clock forward by ms and runs whatever becomes due; idleFor(0) runs
     * only tasks already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Runs the work showBanner posted to the main thread, so layout and events can be asserted
     * right after the call.
     */
    private fun show(position: BannerAutoPosition) = manager.showBanner(position).also { idleFor(0) }

    @Test
    fun showBannerLoadsAndAttachesA320x50dpBannerCentredAtTheBottom() {
        // With auto-caching off nothing loads before the show, so the single cache-success comes
        // from showBanner itself.
        start("\"autoCacheAds\": true" to "\"autoCacheAds\": false")
        assertNull(banner())
        manager.showBanner(BannerAutoPosition.BOTTOM)
        rig.waitUntil("banner shown") { "bannerShown" in bannerEvents() }
        assertEquals(1, count("ads:banner-cache-success"))
        val params = params()
        assertEquals(listOf(640, 100, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL), listOf(params.width, params.height, params.gravity))
        // BOTTOM is laid out unrotated, unlike the side positions.
        assertEquals(0f, banner()!!.rotation)
    }

    @Test
    fun bannerLoadedHiddenIsReportedOnShowOncePerShowWithAnImpressionPerDisplay() {
        start()
        rig.waitUntil("banner cached") { count("ads:banner-cache-success") == 1 }
        // Ten seconds of a loaded but never-shown banner produce neither bannerShown nor
        // impression.
        idleFor(10_000)
        assertEquals(emptyList<String>(), bannerEvents())
        show(BannerAutoPosition.TOP)
        rig.waitUntil("impression") { "impression" in bannerEvents() }
        // A second show while the banner is already visible adds an impression but no second
        // bannerShown.
        show(BannerAutoPosition.TOP)
        idleFor(5_000)
        assertEquals(listOf("bannerShown", "impression", "impression"), bannerEvents())
        manager.hideBanner()
        // After a hide, the next show reports bannerShown again, so it is sent once per show that
        // follows a hidden state.
        show(BannerAutoPosition.TOP)
        assertEquals(listOf("bannerShown", "impression", "impression", "bannerShown", "impression"), bannerEvents())
        assertEquals(3, count("ads:view-start"))
        // Over three shows and one hide, the opportunity starts once, auto-refresh starts twice
        // and it pauses once.
        assertEquals(listOf(1, 2, 1), listOf("view-opportunity-start", "start-auto-refresh", "pause-auto-refresh").map { count("ads:banner-$it") })
    }

    @Test
    fun hideAndDestroyStopAutoRefreshAndADestroyedBannerLoadsAgainOnTheNextShow() {
        start()
        show(BannerAutoPosition.BOTTOM)
        rig.waitUntil("impression") { "impression" in bannerEvents() }
        manager.hideBanner()
        assertNull(banner())
        val loads = count("ads:banner-cache-success")
        idleFor(20_000)
        // Twenty hidden seconds bring no reload and no second view-start, so hiding stops the
        // refresh.
        assertEquals(listOf(loads, 1), listOf(count("ads:banner-cache-success"), count("ads:view-start")))
        show(BannerAutoPosition.BOTTOM)
        manager.destroyBanner()
        idleFor(0)
        assertNull(banner())
        // These are the counts after show, hide, show and destroy: the destroy ends the
        // opportunity once and removes the view.
        assertEquals(listOf(2, 1, 2), listOf("pause-auto-refresh", "view-opportunity-stop", "view-opportunity-start").map { count("ads:banner-$it") })
        idleFor(20_000)
        val afterDestroy = count("ads:banner-cache-success")
        show(BannerAutoPosition.BOTTOM)
        // The first show after a destroy loads exactly one new banner during its idleFor(0).
        assertEquals(afterDestroy + 1, count("ads:banner-cache-success"))
        // Each of the three shows is reported with one bannerShown and one impression.
        assertEquals(listOf("bannerShown", "impression", "bannerShown", "impression", "bannerShown", "impression"), bannerEvents())
    }

    @Test
    fun aFailedLoadLeavesTheBannerUnloadedSoTheNextShowLoadsAgain() {
        // The second edit adds shouldFailLoad to the headless-banner unit; with auto-caching off,
        // only shows trigger loads.
        start("\"autoCacheAds\": true" to "\"autoCacheAds\": false", "\"adUnitId\": \"headless-banner\"," to "\"adUnitId\": \"headless-banner\", \"shouldFailLoad\": true,")
        show(BannerAutoPosition.BOTTOM)
        rig.waitUntil("load failure") { count("ads:banner-cache-fail") == 1 }
        show(BannerAutoPosition.BOTTOM)
        // The second show loads again, which shows the failed load left no banner marked as
        // loaded.
        rig.waitUntil("second load") { count("ads:banner-cache-fail") == 2 }
    }

    @Test
    fun destroyBannerEndsALoadWaitingOnMemoryAndABannerDestroyedForMemoryIsNotReportedShown() {
        // Replaces only the memory section of the running config.
        fun memory(config: MemoryConfig) = manager.updateConfig(manager.adsConfig!!.copy(memoryConfig = config))
        // Enables the memory check with a threshold under which the first load is skipped, as the
        // cache-skip wait below confirms.
        start("\"memoryConfig\": { \"enabled\": false }" to "\"memoryConfig\": { \"enabled\": true, \"minimumMemoryToShowBanner\": 1000000 }")
        rig.waitUntil("skip") { count("ads:cache-skip") == 1 }
        manager.destroyBanner()
        memory(MemoryConfig(enabled = false))
        // Even with the check off and 40 s elapsed nothing loads, because the destroy ended the
        // load that was waiting on memory.
        idleFor(40_000)
        assertEquals(0, count("ads:banner-cache-success"))
        // A later show starts a fresh load, and that banner is then shown.
        show(BannerAutoPosition.BOTTOM)
        idleFor(2_000)
        rig.waitUntil("impression") { "impression" in bannerEvents() }
        // Memory runs short while it is shown: the next reload destroys the ad, which a later show does not report.
        memory(MemoryConfig(enabled = true, minimumMemoryToShowBanner = 1000000))
        idleFor(5_000)
        assertNull(banner())
        manager.hideBanner()
        show(BannerAutoPosition.BOTTOM)
        assertEquals(listOf("bannerShown", "impression"), bannerEvents())
    }

    @Test
    fun memoryLimitSkipsTheLoadAndRetriesWithBackoffThenAutomaticDisplayShowsItAtTheAutomaticPosition() {
        start(
            "\"memoryConfig\": { \"enabled\": false }" to "\"memoryConfig\": { \"enabled\": true, \"minimumMemoryToShowBanner\": 1000000 }",
            "\"enableAutomaticDisplay\": false, \"automaticPosition\": \"BOTTOM\"" to "\"enableAutomaticDisplay\": true, \"automaticPosition\": \"TOP\"",
        )
        fun skips() = HostPlatform.sentEvents().filter { it.name == "ads:cache-skip" }.map { it.params["cache_retry_count"] }
        rig.waitUntil("first skip") { skips().isNotEmpty() }
        // Worked backoff: the first skip has retry count 0. After 1999 ms there is still only one
        // skip; at 2000 ms the second arrives (count 1), and 4000 ms later the third (count 2).
        // The wait therefore doubles from 2 s.
        idleFor(1_999)
        assertEquals(listOf("0"), skips())
        idleFor(1)
        assertEquals(listOf("0", "1"), skips())
        idleFor(4_000)
        assertEquals(listOf("0", "1", "2"), skips())
        // With the memory check off, the next retry, due within 8 s, loads, and automatic display
        // shows the banner without any showBanner call.
        manager.updateConfig(manager.adsConfig!!.copy(memoryConfig = MemoryConfig(enabled = false)))
        idleFor(8_000)
        rig.waitUntil("banner shown") { "bannerShown" in bannerEvents() }
        // There is no fourth skip: the retry after the config change loaded.
        assertEquals(3, skips().size)
        // The edited automaticPosition TOP places the banner, not the bundled BOTTOM.
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, params().gravity)
    }

    @Test
    fun configChangeRelaysOutHidesADisabledBannerAndShowsOneWithAutomaticDisplay() {
        start()
        show(BannerAutoPosition.TOP)
        val global = manager.adsConfig!!.globalBannerPlacementConfig
        // Each update copies from the global config captured above, so a later call drops earlier
        // edits: the third is neither forced nor disabled.
        fun update(banner: BannerPlacementConfig) =
            manager.updateConfig(manager.adsConfig!!.copy(globalBannerPlacementConfig = banner)).also { idleFor(0) }
        // A forced RIGHT overrides both the caller's TOP and the automatic LEFT; RIGHT is drawn
        // rotated by 90 degrees.
        update(global.copy(forcedPosition = BannerAutoPosition.RIGHT, automaticPosition = BannerAutoPosition.LEFT))
        assertEquals(90f, banner()!!.rotation)
        update(global.copy(enabled = false))
        assertNull(banner())
        // The caller's TOP comes back once nothing is forced; the automatic position is not used.
        update(global.copy(enableAutomaticDisplay = true, automaticPosition = BannerAutoPosition.LEFT))
        assertEquals(listOf(0f, Gravity.TOP or Gravity.CENTER_HORIZONTAL), listOf(banner()!!.rotation, params().gravity))
    }

    @Test
    fun sidesAreRotatedWithTheComputedMarginsAndPairsFollowTheScreenRotation() {
        start()
        show(BannerAutoPosition.LEFT)
        // Worked margin: the 640x100 px view rotated about its centre spans 100 px across. The
        // edge margin is therefore -(640 - 100) / 2 = -270, which puts it flush with the side.
        assertEquals(listOf(-90f, Gravity.START or Gravity.CENTER_VERTICAL, -270), banner()!!.let { listOf(it.rotation, params().gravity, params().leftMargin) })
        show(BannerAutoPosition.RIGHT)
        assertEquals(listOf(90f, Gravity.END or Gravity.CENTER_VERTICAL, -270), banner()!!.let { listOf(it.rotation, params().gravity, params().rightMargin) })
        // LEFT_RIGHT, in the starting portrait at rotation 0, resolves to the right side (90
        // degrees).
        show(BannerAutoPosition.LEFT_RIGHT)
        assertEquals(90f, banner()!!.rotation)
        // Turned to the other landscape: the configuration broadcast lays the banner out again.
        RuntimeEnvironment.setQualifiers("+land")
        shadowOf(rig.activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_270)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, rig.activity.resources.configuration.orientation)
        rig.activity.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        idleFor(0)
        // At ROTATION_270 in landscape, the pair switches to the left side.
        assertEquals(-90f, banner()!!.rotation)
        // And back to portrait: laid out again too.
        RuntimeEnvironment.setQualifiers("port")
        shadowOf(rig.activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_0)
        rig.activity.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        idleFor(0)
        assertEquals(90f, banner()!!.rotation)
        // At ROTATION_0, TOP_BOTTOM picks the bottom.
        show(BannerAutoPosition.TOP_BOTTOM)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params().gravity)
        // No broadcast is sent here; the next show reads the new rotation, and at ROTATION_180 the
        // pair picks the top.
        shadowOf(rig.activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_180)
        show(BannerAutoPosition.TOP_BOTTOM)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, params().gravity)
    }

    @Test
    fun positionAskedBeforeTheBannerExistsIsUsedAndTheControllerStopsWithItsActivity() {
        // The position is asked for before initialize; LEFT is kept and used when automatic
        // display shows the banner after start.
        manager.showBanner(BannerAutoPosition.LEFT)
        start("\"enableAutomaticDisplay\": false" to "\"enableAutomaticDisplay\": true")
        rig.waitUntil("banner shown") { "bannerShown" in bannerEvents() }
        assertEquals(-90f, banner()!!.rotation)
        // Destroying the activity ends the banner's view opportunity exactly once.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(rig.activity)
        assertEquals(1, count("ads:banner-view-opportunity-stop"))
        // The refresh that reloads every 5 s while shown has ended.
        val loads = count("ads:banner-cache-success")
        idleFor(20_000)
        assertEquals(loads, count("ads:banner-cache-success"))
    }

    @Test
    fun testMediationBannerReportsDisplayFailureAndClicks() {
        // This test-mediation unit loads without delay and fails on every show.
        val unit = WildAdUnitConfig("b", AdType.BANNER, shouldDelayLoad = false, shouldFailShow = true)
        val config = WildAdsConfig(
            mediation = MediationId.TEST_MEDIATION, autoCacheAds = false,
            testMediationConfig = WildMediationConfig(bannerAdUnits = mapOf("b" to unit)),
        )
        // Initializes with this config directly instead of one served by the rig.
        runBlocking { manager.initialize("p", "e", SdkTestRig.PLAYER_ID, rig.activity, rig.delegate, config) }
        show(BannerAutoPosition.BOTTOM)
        rig.waitUntil("display failure") { "ads:view-fail" in rig.eventNames() }
        // A click on the banner whose display failed is still reported as a click.
        banner()!!.performClick()
        assertEquals(listOf(1, 1, 0), listOf("ads:banner-cache-success", "ads:view-click", "ads:view-start").map { count(it) })
        // A failed display sends the host neither bannerShown nor impression, and no view-start is
        // recorded.
        assertEquals(emptyList<String>(), bannerEvents())
    }
}
