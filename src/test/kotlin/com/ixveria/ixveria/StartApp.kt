/*
 * Finds the launcher activity through the package manager, creates it with Robolectric and
 * launches MainActivity with the intent it started, so any route it passes is kept. It then polls
 * for start.seconds seconds (20 by default), idling the main looper and Compose each round and
 * printing only changes. It finishes by writing a PNG of the root node. The test asserts nothing
 * and passes unless a step throws.
 */
package com.ixveria.ixveria

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (not part of the test run): the ads-server stand-in on 127.0.0.1, the app
 * launched from its launcher activity under Robolectric with the setting pointing at it and a location,
 * printing each route it reaches and the texts on screen, and a screenshot in target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun start() {
        println("ads server: ${env.server.baseUrl}")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(env.app.packageName)
        // first() throws if no activity answers the launcher intent.
        val entry = env.app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        println("launcher activity: ${entry.name}")
        // The launcher activity is only created. Its next activity is then read from the shadow.
        val activity = org.robolectric.Robolectric.buildActivity(Class.forName(entry.name).asSubclass(android.app.Activity::class.java)).create().get()
        ActivityScenario.launch<MainActivity>(shadowOf(activity).nextStartedActivity)
        var route: String? = null
        var texts = emptyList<String>()
        // For example, -Dstart.seconds=60 gives 60,000 ms. A value that is not a number throws
        // NumberFormatException.
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds")?.toLong() ?: 20) * 1000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            // Only a route that differs from the last printed one is printed, so the output lists
            // transitions.
            loadLastRoute(env.app).takeIf { it != route }?.let { route = it; println("route: $it") }
            // Empty lists are skipped, so a blank frame neither prints nor resets the last texts.
            compose.screenTexts().takeIf { it != texts && it.isNotEmpty() }?.let { texts = it; println("texts: $it") }
            Thread.sleep(200)
        }
        // outputStream throws if the target directory does not exist.
        val out = File("target/screenshot.png")
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
