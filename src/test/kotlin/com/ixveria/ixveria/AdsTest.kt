/*
 * Robolectric UI tests for the ads screen, run against the server held by AppEnv, with a signed-in
 * approved driver. Each test opens MainActivity on the ads route and reads screen state through
 * test tags and their StateDescription. It then checks what env.server recorded: view, click, like
 * and dislike events. Holding env.server's monitor pauses its answers while the screen starts up.
 * Every wait idles the main looper by hand, so posted work runs while the test polls.
 */
package com.ixveria.ixveria

import android.content.Intent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixveria.ixveria.Presention.viewModel.AdsUiState
import com.ixveria.ixveria.Presention.viewModel.AdsViewModel
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdsTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    /**
     * AppEnv is the outer rule, so its setup runs before the compose rule and its teardown runs
     * after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * waitUntil alone does not drain Robolectric's paused main looper, so each poll idles it
     * before checking the condition.
     */
    private fun idleUntil(ms: Long = 20_000, c: () -> Boolean) = compose.waitUntil(ms) { ShadowLooper.idleMainLooper(); c() }
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Returns an empty string when the tag is absent or carries no state description.
     */
    private fun state(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.StateDescription).orEmpty()

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Opens the ads screen signed in; returns the first player list. The stand-in's answers are held (its monitor)
     * until the splash composed first has faded out, and, once the ads are in (no frame run), until the list shows:
     * placeholder videos fail as soon as they load and a failed ad leaves the list for 30 s.
     */
    private fun openAds(): List<String> {
        env.signIn("approved")
        var vm: AdsViewModel? = null
        synchronized(env.server) {
            scenario = ActivityScenario.launch<MainActivity>(Intent(env.app, MainActivity::class.java).putExtra("start_route", "ads_screen"))
            // The lookup throws until the camera preview is on screen; runCatching turns that into
            // null so the wait keeps polling.
            idleUntil { scenario.onActivity { vm = runCatching { it.screenViewModel<AdsViewModel>() }.getOrNull() }; vm != null }
            // Advances the compose clock while the server's answers are still held, so the splash
            // can finish first.
            compose.mainClock.advanceTimeBy(1_000)
        }
        val end = System.currentTimeMillis() + 10_000
        // Polls with Thread.sleep, so no compose frame runs before Success. If Success never
        // comes, the loop stops after 10 s and the next wait fails.
        while (vm!!.uiState.value !is AdsUiState.Success && System.currentTimeMillis() < end) { Thread.sleep(10); ShadowLooper.idleMainLooper() }
        // The player's state description is a comma-separated list of ad ids, for example
        // "101,102".
        return synchronized(env.server) { idleUntil(5_000) { state("video_player").isNotEmpty() }; state("video_player").split(",") }
    }

    /** The playing ad (QR state) once it stays for 1 s: failing videos skip on until all are on cooldown. */
    private fun playingSettled(): Int {
        var last = ""
        var since = 0L
        idleUntil {
            val now = state("qr")
            // Any change in the QR state restarts the one-second window.
            if (now != last) { last = now; since = System.currentTimeMillis() }
            now.isNotEmpty() && System.currentTimeMillis() - since > 1_000
        }
        // The QR state holds the ad id as digits, so toInt yields, for example, 101.
        return last.toInt()
    }

    /** Whether window [tag] draws a picture: without one, the middle of its box is one flat colour (a gate overlay only dims it). */
    private fun drawsPicture(tag: String): Boolean {
        val image = compose.onNodeWithTag(tag, useUnmergedTree = true).captureToImage().asAndroidBitmap()
        // Samples the middle half on each axis. For a 400×200 image that is a 200×100 region
        // starting at (100, 50).
        val (w, h) = image.width / 2 to image.height / 2
        return IntArray(w * h).also { image.getPixels(it, 0, w, w / 2, h / 2, w, h) }.distinct().size > 1
    }

    /**
     * A view event with IncreasePayment false is taken as a watched-video view; impressions carry
     * true.
     */
    private fun videoView(adId: Int) = env.server.events("view", adId).any { !it.body["IncreasePayment"].asBoolean }

    @Test
    fun adsShowAndReportImpressionClickLikeDislikeAndVideoView_quotaZeroLeftOut() {
        assertEquals(listOf("101", "102"), openAds().sorted()) // 103 has quota 0
        idleUntil { shown("banner_101") && shown("small_102") && shown("small_104") }
        // Each ad on screen, 101, 102 and 104, must have sent an impression with IncreasePayment
        // true.
        idleUntil { listOf(101, 102, 104).all { id -> env.server.events("view", id).any { it.body["IncreasePayment"].asBoolean } } }
        val playing = playingSettled()
        assertTrue(playing in listOf(101, 102))
        // The downloaded photos and the playing ad's QR code show (read from files on disk, pom.xml's --add-opens).
        idleUntil(5_000) { listOf("banner_101", "small_104", "qr").all(::drawsPicture) }

        compose.onNodeWithTag("small_104").performClick()
        compose.onNodeWithContentDescription("like").performClick()
        compose.onNodeWithContentDescription("dislike").performClick()
        // Tapping the playing ad's image restarts it and reports its (unmoving, 0 s) watch as a video view.
        compose.onNodeWithTag(if (playing == 101) "banner_101" else "small_102").performClick()
        idleUntil {
            env.server.events("click", 104).isNotEmpty() && env.server.events("like", playing).isNotEmpty() &&
                env.server.events("dislike", playing).isNotEmpty() && videoView(playing) && env.server.events("click", playing).isNotEmpty()
        }
    }

    @Test
    fun aChangedListOnTheServerReplacesTheAdsAfterARefresh() {
        openAds()
        idleUntil { shown("banner_101") && shown("small_104") }
        val ads = env.server.data.ads
        // Drops 101 and adds 105, copied from 104 under a new name.
        env.server.replaceAds(ads.filter { it.id != 101 } + ads.first { it.id == 104 }.copy(id = 105, name = "Tea House"))
        idleUntil(45_000) { shown("small_105") } // AdsViewModel refreshes every 30 s
        assertFalse(shown("banner_101"))
        // 101 must also leave the video rotation, not only the banner slot.
        idleUntil(5_000) { "101" !in state("video_player").split(",") }
    }

    @Test
    fun aVideoStalledInBufferingGoesOnCooldownAfterItsTimeout() {
        // Ad 101's video from a source that sends its headers, then a byte every 2 s: no read timeout, only buffering.
        ServerSocket(0).use { stalled ->
            thread(isDaemon = true) {
                // Accepts connections until use closes the socket. Each client gets its own
                // thread, so one slow answer does not hold up the next.
                while (!stalled.isClosed) runCatching { stalled.accept() }.getOrNull()?.let { client ->
                    thread(isDaemon = true) {
                        runCatching {
                            client.use { c ->
                                c.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.count()
                                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 100000\r\n\r\n".toByteArray())
                                // Declares 100,000 bytes but sends at most 30 over about 60 s, so
                                // the video never finishes loading.
                                repeat(30) { c.getOutputStream().apply { write(0); flush() }; Thread.sleep(2_000) }
                            }
                        }
                    }
                }
            }
            val ads = env.server.data.ads
            // Only 101's video URL changes, and it now points at the local port.
            env.server.replaceAds(ads.map { if (it.id == 101) it.copy(video = "http://127.0.0.1:${stalled.localPort}/101.mp4") else it })
            assertTrue("101" in openAds())
            // Driving: the gate runs, and with it the buffering timeout (on the wall clock).
            scenario.onActivity { it.screenViewModel<FaceViewModel>().run { repeat(3) { onMotionUpdate(9f, 0f, 5f) } } }
            // Waited on the wall clock, the same clock the buffering timeout uses.
            idleUntil(40_000) { "101" !in state("video_player").split(",") }
        }
    }

    @Test
    fun noPassengerForTheGatesTimeReturnsToFaceDetect() {
        openAds()
        // Waits for the text shown while the ads wait for motion.
        compose.waitForText(env.app.getString(R.string.ads_run_when_moving))
        val message = env.app.getString(R.string.passenger_verification_failed)
        var sawMessage = false
        val end = System.currentTimeMillis() + 120_000 // the gate's clock is the wall clock (90 s without a face)
        // Ends once the saved last route is the face screen, or after 120 s.
        while (loadLastRoute(env.app) != "face_detect" && System.currentTimeMillis() < end) {
            Thread.sleep(500)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) // FaceViewModel's gate checks
            compose.mainClock.advanceTimeBy(500) // the screen's exit delays
            // The failure message may show only briefly, so it is sampled on every pass.
            sawMessage = sawMessage || message in compose.screenTexts()
        }
        assertTrue(sawMessage)
        // The face screen's policy text confirms that the navigation landed.
        compose.waitForText(env.app.getString(R.string.face_policy))
    }
}
