/*
 * UI tests for the login and sign-up screens against the server in AppEnv. They check the session
 * values saved after login: token, tablet id, user id and close code. They also check that
 * OkHttp's java.util.logging output holds no password or token, and that the kiosk PIN matches the
 * close code. Further checks cover the e-mail history offered by the field, the toasts for empty
 * and wrong input, and the routes for approved and pending drivers.
 */
package com.ixveria.ixveria

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ixveria.ixveria.Presention.viewModel.KioskViewModel
import com.ixveria.ixveria.util.AppPreferences
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Lazy, so env.app is read only inside a test, after the rules have run.
     */
    private val prefs by lazy { AppPreferences(env.app) }
    private fun s(id: Int) = env.app.getString(id)
    private fun openLogin() = ActivityScenario.launch<MainActivity>(
        Intent(env.app, MainActivity::class.java).putExtra("start_route", "login")
    ).also { compose.waitForText(s(R.string.dont_have_account)) }
    /**
     * Text fields in composition order: 0 is the e-mail field and 1 is the password field.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Matches a clickable node whose text is exactly Login.
     */
    private fun pressLogin() = compose.onNode(hasClickAction() and hasText("Login")).performClick()
    private fun login(email: String, password: String) {
        // Clearing first replaces any e-mail the field was prefilled with.
        field(0).performTextClearance(); field(0).performTextInput(email)
        field(1).performTextInput(password)
        pressLogin()
    }

    /** This tablet already uploaded the driver's faces, so the server's face status picks the route. */
    private fun uploadedDriver(status: String) {
        env.server.setFaceStatus(EMAIL, status)
        // Marks that this tablet already uploaded the driver's images.
        prefs.putBoolean("driver_uploaded", true)
    }

    @Test
    fun rightPasswordOpensQrWithBearerSessionAndEmailInHistory() {
        uploadedDriver("approved")
        // What OkHttp logs (java.util.logging off Android): a release build logs no password, token or body.
        val httpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val logged = CopyOnWriteArrayList<String>()
        val handler = object : Handler() {
            // Messages may arrive from network threads, hence the thread-safe list.
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        httpLog.addHandler(handler)
        openLogin().use {
            login(EMAIL, PASSWORD)
            // The face-status call answers 401 without the Bearer token, which would route to pending.
            compose.waitForText(s(R.string.download_ads_by_location))
            // The close code comes from a Bearer-only endpoint too.
            compose.waitUntil(10_000) { prefs.getString("closeCode") == "2468" }
            assertTrue(prefs.getString("token").isNotBlank())
            assertEquals(7, prefs.getInt("tabletId"))
            assertEquals(42, prefs.getInt("userId"))
            // No logged line may contain a password field or the saved token.
            assertEquals(emptyList<String>(), logged.filter { "Password=" in it || prefs.getString("token") in it })
            // The kiosk exit PIN is that close code.
            assertEquals(listOf(true, false), listOf("2468", "2580").map(GlobalContext.get().get<KioskViewModel>()::verifyPin))
        }
        // Logger.getLogger returns a JVM-wide logger, so the handler is removed once the first
        // session is over.
        httpLog.removeHandler(handler)

        openLogin().use {
            field(0).performTextClearance()
            // With the field cleared, the match found below must come from the history list, not
            // from the field.
            field(0).assert(hasText(EMAIL).not())
            field(0).performClick()
            // Tapping the empty field shows the saved history, which holds EMAIL from the first
            // login.
            compose.waitForText(EMAIL)
            compose.onNodeWithText(EMAIL).performClick()
            field(0).assert(hasText(EMAIL))
        }
    }

    @Test
    fun pendingDriverSeesPendingMessage() {
        uploadedDriver("pending")
        openLogin().use {
            login(EMAIL, PASSWORD)
            compose.waitForText(s(R.string.pending_driver_images))
        }
    }

    @Test
    fun emptyFieldAndWrongPasswordShowMessagesAndStay() {
        openLogin().use {
            pressLogin()
            compose.waitForIdle()
            // Pressing Login with both fields empty shows the empty-password toast.
            assertEquals(s(R.string.password_isEmpty), ShadowToast.getTextOfLatestToast())
            login(EMAIL, "wrong-password")
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Wrong e-mail or password" }
            compose.onNodeWithText(s(R.string.dont_have_account)).assertExists()
            // The failed login saves no token.
            assertEquals("", prefs.getString("token"))
        }
    }

    @Test
    fun signUpOpensAndGoesBack() {
        openLogin().use {
            // Leaves sign-up once by the back icon's content description and once by the
            // go-to-login text.
            for (back in listOf(s(R.string.back), s(R.string.go_to_login))) {
                compose.onNodeWithText(s(R.string.sign_up)).performClick()
                compose.waitForText(s(R.string.signup_hint))
                compose.onNodeWithText(s(R.string.create_account)).assertExists()
                if (back == s(R.string.back)) compose.onNodeWithContentDescription(back).performClick()
                else compose.onNodeWithText(back).performClick()
                compose.waitForText(s(R.string.dont_have_account))
                // No node with the sign-up hint may remain after going back.
                assertTrue(compose.onAllNodesWithText(s(R.string.signup_hint)).fetchSemanticsNodes().isEmpty())
            }
        }
    }
}
