/*
 * Drives the SDK's debug tools through SdkTestRig, which supplies the activity, the manager and
 * the config server. Under test are the debug screen started as DebugActivity, the floating
 * overlay, the load monitor panel, and the SdkDebugHooks switches that force config or mediation
 * failures. Screens are read as text by walking a view tree and joining every TextView. They are
 * operated by clicking the TextView whose text equals a button label. tearDown resets the overlay,
 * the panel and both hook flags before stopping the rig, and tests wait for background refreshes
 * to finish so none report into the next test.
 */
package adsmanager.core.debug

import adsmanager.core.SdkTestRig
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.AdType
import adsmanager.core.configuration.ConfigSource
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.platform.HostPlatform
import java.time.Duration

/** The debug view, the floating overlay and the load monitor, on WildlifeAdsManager(activity). */
@RunWith(RobolectricTestRunner::class)
class DebugScreensTest {
    private val rig = SdkTestRig()

    @After
    fun tearDown() {
        // Process-wide objects: nothing may carry over to the next test.
        DebugFloatingOverlay.hide()
        LoadMonitorPanel.hide()
        SdkDebugHooks.forceConfigError = false
        SdkDebugHooks.forceMediationError = false
        rig.stop()
    }

    /**
     * Depth-first, each view before its children, so the joined text follows layout order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * EditText and Button are TextView subclasses, so typed input and button labels are included.
     * Because texts are joined with "\n", a "\n" in an expected string matches either a line break
     * inside one view or the boundary between consecutive views.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text }

    private fun click(root: View, label: String) =
        views(root).filterIsInstance<TextView>().single { it.text == label }.performClick()

    /**
     * The overlay and the load monitor are found under this root, so their text is read from here.
     */
    private fun content(): View = rig.activity.findViewById<View>(android.R.id.content)!!

    /** showDebugView() starts DebugActivity; the screen is then created from the started Intent. */
    private fun openDebugView(): Activity {
        rig.manager.showDebugView()
        // Robolectric records the Intent instead of starting the activity; nextStartedActivity
        // takes it from that record.
        val started = shadowOf(rig.activity).nextStartedActivity
        assertEquals(DebugActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(DebugActivity::class.java, started).setup().get()
    }

    /**
     * Takes the most recent initialization failure event, so each initialize in a test is checked
     * against its own report.
     */
    private fun lastFailure() = HostPlatform.sentEvents().last { it.name == "ads:initialization-fail" }.params

    @Test
    fun debugViewShowsTheRunningSdkAndFetchesAFreshConfig() {
        val manager = rig.initialize()
        // Waiting until an interstitial is ready gives the ad info, load states and timeline
        // something to show.
        rig.waitUntil("ads cached") { manager.isInterstitialAdReady() }
        val screen = openDebugView().window.decorView
        val shown = texts(screen)
        assertTrue(shown, shown.contains("mediation: ${manager.getMediationLabel()}\nload behavior: ${manager.getLoadBehavior()}"))
        assertFalse(shown, shown.contains("mediation: —"))
        manager.getAllPlacementStates().forEach { assertTrue(shown, shown.contains("${it.adType.stringValue} ${it.id}: enabled ${it.enabled}")) }
        val bidFloor = manager.getBidFloorDebugSnapshot()!!
        assertTrue(shown, shown.contains("enabled ${bidFloor.enabled}, ${bidFloor.algorithm}"))
        manager.getLoadStateSnapshots().forEach { assertTrue(shown, shown.contains("${it.adType.stringValue} ${it.adUnitId}: ")) }
        assertTrue(shown, manager.getLoadTimeline().isNotEmpty() && shown.contains(manager.getLoadTimeline().first().adUnitId))
        // The ready unit's ad info is shown, not "no ad".
        val ready = manager.getInterstitialAdUnitIds().first { manager.getWildAdInfoForAd(it, AdType.INTERSTITIAL) != null }
        // The negative lookahead fails the match when the text after the unit id is "no ad".
        assertTrue(shown, Regex("interstitial $ready: (?!no ad)").containsMatchIn(shown))

        val requests = rig.server.requestCount
        click(screen, "Fetch fresh config")
        rig.waitUntil("fresh config") { texts(screen).contains("Fetched config: mediation ${manager.adsConfig!!.mediation}") }
        // The button makes exactly one new request to the server.
        assertEquals(requests + 1, rig.server.requestCount)
    }

    @Test
    fun overlayAndLoadMonitorSwitchedOnInTheDebugViewShowAfterTheNextInitialization() {
        val screen = openDebugView().window.decorView
        click(screen, "Toggle floating overlay")
        click(screen, "Toggle load monitor")
        // Both switches are stored in DebugPreferences, so they outlast the panels hidden below.
        assertTrue(DebugPreferences.isFloatingOverlayEnabled(rig.activity) && DebugPreferences.isLoadMonitorEnabled(rig.activity))
        // Taken down as by a restart; the switches stay on.
        DebugFloatingOverlay.hide()
        LoadMonitorPanel.hide()

        val manager = rig.initialize()
        // Initialization brings both panels back from the stored switches, possibly after the call
        // returns, hence the wait.
        rig.waitUntil("debug panels") { DebugFloatingOverlay.isShowing && LoadMonitorPanel.isShowing }
        val shown = texts(content())
        assertTrue(shown, shown.contains("initialized:    true"))
        assertTrue(shown, shown.contains("mediation:      ${manager.adsConfig!!.mediation}"))
        assertTrue(shown, shown.contains("${manager.getMediationLabel()} · ${manager.getLoadBehavior()}"))

        // The overlay's params reach the next request, and a new player id is taken.
        views(content()).filterIsInstance<EditText>().single { it.hint == "region" }.setText("BR")
        click(content(), "Apply config params")
        // Applying the params leads to a config refresh whose query carries region=BR.
        rig.waitUntil("params refresh") { rig.server.lastQuery["region"] == listOf("BR") }
        click(content(), "Random playerId")
        // The button fills this field with a generated id; the test reads it back to match it
        // against the fetch event.
        val typed = views(content()).filterIsInstance<EditText>().single { it.hint == "new playerId (UUID)" }.text.toString()
        // Waited for, so no refresh reports into the next test.
        rig.waitUntil("player refresh") {
            HostPlatform.sentEvents().any { it.name == "ads:config-fetch" && it.params["player_id"] == typed }
        }
    }

    @Test
    fun forcedConfigAndMediationErrorsFailTheNextInitializeWithTheirReasonUntilCleared() {
        // The overlay is shown before any initialization, bound to the rig's manager.
        DebugFloatingOverlay.toggle(rig.manager)
        // The overlay view is clicked before its control labels are looked up.
        views(content()).single { it.contentDescription == "WildAds debug overlay" }.performClick()

        click(content(), "Toggle force config error")
        rig.initialize()
        assertFalse(rig.manager.initialized)
        assertEquals(SdkInitFailureReason.CONFIG_FETCH_FAILED.value, lastFailure()["failure_reason"])
        // No request reaches the server, so the forced error stops initialization before any
        // fetch.
        assertEquals(0, rig.server.requestCount)

        click(content(), "Toggle force config error")
        click(content(), "Toggle force mediation error")
        rig.initialize()
        assertFalse(rig.manager.initialized)
        assertEquals(SdkInitFailureReason.MEDIATION_INIT_FAILED.value, lastFailure()["failure_reason"])
        // The description names the forced failure, which tells it apart from a real mediation
        // error.
        assertTrue(lastFailure().toString(), lastFailure()["error_description"]!!.contains("forced"))
        // Advances the main looper by 500 ms so that work posted on it within that time runs
        // before the overlay text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(texts(content()), texts(content()).contains("forceCfgErr: false  forceMedErr: true"))

        click(content(), "Toggle force mediation error")
        rig.initialize()
        // With both switches cleared, the same manager initializes.
        assertTrue(rig.manager.initialized)
    }

    @Test
    fun forcedConfigErrorWithACachedConfigStartsDegradedAndTheOverlayRecoversOnceCleared() {
        // This first initialization fetches from the server and leaves the disk cache that the
        // second manager falls back to.
        rig.initialize()
        // A new session: the network is forced to fail, the disk cache from the first one answers.
        val again = WildlifeAdsManager(rig.activity)
        // Set directly, without the overlay, since none is shown for the new manager yet.
        SdkDebugHooks.forceConfigError = true
        rig.initialize(target = again)
        assertTrue(again.initialized)
        DebugFloatingOverlay.toggle(again)
        // The overlay reports a start from cache as degraded.
        assertTrue(texts(content()), texts(content()).contains("configSource:   CACHE  ⚠ DEGRADED"))

        click(content(), "Toggle force config error")
        click(content(), "Trigger recovery now")
        // Recovery fetches in the background, so the test waits for the source to switch to
        // NETWORK.
        rig.waitUntil("recovery") { again.configController.currentSource.value == ConfigSource.NETWORK }
        assertFalse(again.configController.isDegraded())
    }
}
