/*
 * Checks where a cold launch of MainActivity goes from splash. The saved token and the server's
 * face status choose the route, and missing internet shows a message with Retry. A newer server
 * version leads to an APK download handed to an install intent, and a phone-sized screen is
 * refused. Routes are read through loadLastRoute, the route the app saves as it navigates, and
 * polled while the main looper runs.
 */
package com.ixveria.ixveria

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun str(id: Int, vararg args: Any) = env.app.getString(id, *args)
    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(env.app, MainActivity::class.java))
    /**
     * Polls for up to 15 s, idling the main looper each time so posted navigation actually runs.
     */
    private fun awaitRoute(route: String) {
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); loadLastRoute(env.app) == route }
    }

    @Test
    fun savedTokenRoutesByFaceStatusAndNoTokenToLogin() {
        // With no saved token, the first launch must end on login.
        launch().use { awaitRoute("login") }
        env.signIn("none")
        // Each face status maps to its route. The saved route is reset to splash before each
        // launch so the route is decided again by splash rather than reused from the previous run.
        for ((status, route) in listOf("none" to "face_driver", "pending" to "pending_approval", "approved" to "qrcode")) {
            env.server.setFaceStatus(EMAIL, status)
            saveLastRoute(env.app, "splash")
            launch().use { awaitRoute(route) }
        }
    }

    @Test
    fun noInternetShowsMessageAndRetryGoesOn() {
        // Set before launch, so the first network check already sees no INTERNET capability.
        env.setInternet(false)
        launch()
        compose.waitForText(str(R.string.no_internet_title))
        compose.onNodeWithText(str(R.string.no_internet_message)).assertExists()
        // Restoring the network alone does not leave the message. Pressing Retry must move on to
        // login.
        env.setInternet(true)
        compose.onNodeWithText(str(R.string.retry)).performClick()
        compose.waitForText(str(R.string.login))
    }

    @Test
    fun newerServerVersionDownloadsWithProgressAndInstalls() {
        // The server reports a version that the test expects the app to treat as newer.
        env.server.setLatestVersion("9.9.9")
        val scenario = launch()
        compose.waitForText(str(R.string.update_available_title))
        compose.onNodeWithText(str(R.string.version_label, "9.9.9")).assertExists()
        synchronized(env.server) { // the stand-in answers nothing while held: the download waits at 0%
            compose.onNodeWithText(str(R.string.update_now)).performClick()
            // substring = false, so the formatted 0% text cannot be matched inside a longer
            // percentage such as 10%.
            compose.waitForText(str(R.string.progress_percent, 0), substring = false)
            compose.onNodeWithText(str(R.string.total_label), substring = true).assertExists()
        }
        // Once the lock is released, the server answers and the download completes.
        compose.waitForText(str(R.string.install_now))
        scenario.onActivity { a ->
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            val apk = java.io.File("stubs/adsserver", env.server.data.version.apk).readBytes()
            assertTrue(apk.contentEquals(java.io.File(env.app.getExternalFilesDir(null), intent.data!!.lastPathSegment!!).readBytes()))
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-normal-land-mdpi")
    fun phoneScreenGoesToNoTabletWithExit() {
        val scenario = launch()
        awaitRoute("no_tablet")
        compose.waitForText(str(R.string.tablet_only_toast))
        compose.onNodeWithText(str(R.string.exit)).performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, env.app.packageManager
            .getComponentEnabledSetting(ComponentName(env.app, LauncherActivity::class.java)))
    }
}
