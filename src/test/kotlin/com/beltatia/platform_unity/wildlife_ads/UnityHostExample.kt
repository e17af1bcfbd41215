/*
 * A Robolectric test that plays the game's side of the Unity bridge and prints everything it sees.
 * It sets UnityPlayer.currentActivity and sends metadata, consent and event params before
 * initialize. It then initializes, waits for cached ads, and runs a rewarded show, an interstitial
 * show, a placement expected to fail, some view queries and the banner. Every callback is built by
 * hostCallback and goes to print, which records it in heard; the waits poll heard. The finally
 * block undoes process-wide state: the rig, the bridge's static fields and the current activity.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.SdkTestRig
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * Example: the Unity host's part, and no more. It makes an Activity Unity's current activity,
 * serves the configuration from the stand-in server (HEADLESS mediation), answers every callback
 * by printing it, and calls the bridge as a game does. Run it with (see README):
 *
 *     mvn -B -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    /**
     * A thread-safe list, because callbacks append to it while waitUntil reads it.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val print: (String) -> Unit = { line -> heard += line; println("  host <- $line") }

    @Test
    fun runAsTheUnityHost() {
        val rig = SdkTestRig()
        // The bridge takes its activity from UnityPlayer, so this has to be set before initialize
        // or the SDK does not start.
        UnityPlayer.currentActivity = rig.activity
        val bridge = WildlifeAdsUnityBridge
        try {
            say("before initialize: metadata, consent, custom event params")
            bridge.setMetadata(
                true, 499, "tutorial_done", "2024-05-01T10:00:00Z", "spenders",
                "s|favourite_world|jungle\ni|level|12\nb|vip|true", "country|BR\ncohort|a\\|b"
            )
            bridge.setUserConsent(true)
            // Keys and values are paired by index; the last argument is the number of pairs.
            bridge.setCustomEventParams(arrayOf("ab_group"), arrayOf("b"), 1)

            say("initialize")
            val done = CountDownLatch(1)
            // The completion Runnable counts the latch down, and the wait polls its count.
            initializeBridge(SdkTestRig.PLAYER_ID, print) { done.countDown() }
            rig.waitUntil("initialize completion") { done.count == 0L }
            // Metadata set before initialize is sent as user_metadata_ query keys on the config
            // request.
            say("initialized; metadata sent with the config request: " +
                rig.server.lastQuery.filterKeys { it.startsWith("user_metadata_") })
            rig.waitUntil("ads cached") { bridge.isRewardedAdReady("double_coins") && bridge.isInterstitialAdReady() }

            say("isRewardedAdReady(double_coins) = ${bridge.isRewardedAdReady("double_coins")}")
            say("showRewardedAd(double_coins)")
            bridge.showRewardedAd("double_coins", null, hostCallback("onAdRewarded", print),
                hostCallback("onAdClosed", print), hostCallback("onAdDisplayed", print), arrayOf("source"), arrayOf("shop"), 1)
            // This wait ends on the per-show onAdClosed callback, not on the global adClosed one.
            rig.waitUntil("rewarded closed") { heard.any { it.startsWith("onAdClosed") } }

            // Cleared so that the rewarded ad's onAdClosed does not end the interstitial's wait
            // early.
            heard.clear()
            say("showInterstitialAd(level_complete)")
            bridge.showInterstitialAd("level_complete", null, hostCallback("onAdClosed", print),
                hostCallback("onAdDisplayed", print), arrayOf(), arrayOf(), 0)
            rig.waitUntil("interstitial closed") { heard.any { it.startsWith("onAdClosed") } }

            // revive is expected to fail, so the wait is on the global adDisplayFailed callback.
            say("showRewardedAd(revive), a placement off in the first session")
            bridge.showRewardedAd("revive", null, hostCallback("onAdRewarded", print),
                hostCallback("onAdClosed", print), hostCallback("onAdDisplayed", print), arrayOf(), arrayOf(), 0)
            rig.waitUntil("display failed") { heard.any { it.startsWith("adDisplayFailed") } }

            // 1 is the interstitial type, as the printed label says.
            say("getRemainingViews(main_menu, interstitial) = ${bridge.getRemainingViews("main_menu", 1)}")
            say("getPrioritizedRewardedAds() =\n    " + bridge.getPrioritizedRewardedAds().replace("\n", "\n    "))

            say("showBanner(BOTTOM)")
            // 3 is the BOTTOM position.
            bridge.showBanner(3)
            rig.waitUntil("banner shown") { heard.any { it.startsWith("bannerAdShown") } }
            say("hideBanner()")
            bridge.hideBanner()
        } finally {
            // Cleanup runs even if a wait fails, so later tests in the same process start fresh.
            rig.stop()
            resetBridge()
            UnityPlayer.currentActivity = null
        }
    }

    private fun say(line: String) = println("game: $line")
}
