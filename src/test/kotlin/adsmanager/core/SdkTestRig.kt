package adsmanager.core

import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.mediation.WildAdInfo
import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.configserver.ConfigServer
import standin.platform.HostPlatform
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * What the SDK's tests share: the configuration stand-in server with the SDK pointed at it, a
 * started Activity, and the manager built and initialized as the program does it.
 */
class SdkTestRig {
    val server = ConfigServer().start()
    /** Drives the activity, and so the process lifecycle, between background and foreground. */
    val activityController = Robolectric.buildActivity(Activity::class.java)
    val activity: Activity
    val delegate = RecordingDelegate()

    init {
        System.setProperty(ConfigServer.URL_PROPERTY, server.url)
        HostPlatform.clearSentEvents()
        activity = activityController.setup().get()
    }

    val manager: WildlifeAdsManager by lazy { WildlifeAdsManager(activity).also { managers += it } }
    private val managers = mutableListOf<WildlifeAdsManager>()

    /** Runs the public initialize and waits for its completion. */
    fun initialize(playerId: String = PLAYER_ID, target: WildlifeAdsManager = manager): WildlifeAdsManager {
        managers += target
        val done = CountDownLatch(1)
        target.initialize("project-1", "staging", playerId, activity, delegate) { done.countDown() }
        waitUntil("initialize completion") { done.count == 0L }
        return target
    }

    fun eventNames(): List<String> = HostPlatform.sentEvents().map { it.name }

    /** Also ends the background work (caching, retries, refreshes) of the managers it built or initialized. */
    fun stop() {
        managers.distinct().forEach { target ->
            listOf("uiScope", "asyncScope").forEach { name ->
                val field = WildlifeAdsManager::class.java.getDeclaredField(name).apply { isAccessible = true }
                (field.get(target) as CoroutineScope).cancel()
            }
        }
        server.stop()
        System.clearProperty(ConfigServer.URL_PROPERTY)
    }

    /** Idles the main looper until [condition] holds, for at most twenty seconds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val PLAYER_ID: String = UUID.randomUUID().toString()
    }
}

/**
 * Records each delegate event by name; [block] makes evaluateDisplayAttempt refuse with it. While
 * [holdInterstitialCached] is set, an interstitial's adCached waits for it, so its load is still
 * finishing when the ad is shown.
 */
class RecordingDelegate : IAdsDelegate {
    val events = mutableListOf<String>()
    var block: AdError? = null
    @Volatile var holdInterstitialCached: CountDownLatch? = null

    override fun adCached(adInfo: WildAdInfo) {
        record("cached")
        if (adInfo.adType == AdType.INTERSTITIAL) holdInterstitialCached?.await(20, TimeUnit.SECONDS)
    }
    override fun adDisplayed(data: AdOpportunityData) { record("displayed") }
    override fun adDisplayFailed(error: AdError, data: AdOpportunityData) { record("displayFailed:${error.errorCode()}") }
    override fun adImpression(adInfo: WildAdInfo, placementId: String) { record("impression") }
    override fun adRewarded(data: AdOpportunityData) { record("rewarded") }
    override fun adClicked(data: AdOpportunityData) { record("clicked") }
    override fun adClosed(data: AdOpportunityData) { record("closed") }
    override fun bannerAdShown(adInfo: WildAdInfo, placementName: String) { record("bannerShown") }
    override fun evaluateDisplayAttempt(adType: AdType, placementId: String): AdError? = block

    private fun record(event: String) = synchronized(events) { events.add(event) }
}
