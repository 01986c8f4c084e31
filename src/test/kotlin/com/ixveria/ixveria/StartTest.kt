/*
 * Checks the app's entry points. EntryActivity and LauncherActivity must forward to MainActivity,
 * the second with the saved route. MyApp's crash handler must pass a crash on to the handler that
 * was in place before. A Firestore presence document must follow the face-detect screen's
 * lifecycle. Activities are started with Robolectric and their forwarded intents read from the
 * shadows.
 */
package com.ixveria.ixveria

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun entryOpensMainActivityThroughSplashToLoginAndSavesTheRoute() {
        // EntryActivity is only created. Its forwarded intent must name MainActivity.
        val entry = Robolectric.buildActivity(EntryActivity::class.java).create().get()
        val next = shadowOf(entry).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        ActivityScenario.launch<MainActivity>(next)
        compose.waitForText(env.app.getString(R.string.login))
        // The login text appears first, then the saved route must become "login".
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); loadLastRoute(env.app) == "login" }
    }

    @Test
    fun anUncaughtCrashIsRecordedThenHandedOnToTheSystemHandler() {
        // The default handler is saved and restored in finally, so a failing assertion cannot
        // leave the test's handler installed for later tests.
        val system = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            // onCreate starts Koin again, and Koin refuses a second start while one is running.
            stopKoin()
            env.app.onCreate() // the app starting with that handler in place
            val crash = IllegalStateException("crash")
            // The current default handler is now the app's. Calling it must pass the same
            // throwable on to the handler set just before onCreate.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertSame(crash, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system)
        }
    }

    @Test
    fun launcherHandsOnTheSavedRoute() {
        // The saved route must reach MainActivity as the start_route extra and open the
        // account-creation screen.
        saveLastRoute(env.app, "sign_up")
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).create().get()
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals("sign_up", next.getStringExtra("start_route"))
        ActivityScenario.launch<MainActivity>(next)
        compose.waitForText(env.app.getString(R.string.create_account))
    }

    @Test
    fun presenceEntersOnFaceDetectAndExitsInTheBackground() {
        env.signIn("approved")
        val doc = FirebaseFirestore.getInstance().collection("presence").document("42")
        // The local cache is cleared before launch so a state from an earlier test is not read
        // back.
        FirebaseFirestore.getInstance().clearPersistence()
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(env.app, MainActivity::class.java).putExtra("start_route", "face_detect")
        )
        // result reads each Task directly. The wait ends once the document's state is ENTER.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); doc.get().result.data?.get("state") == "ENTER" }
        // Moving to CREATED stops the activity, as in the background. The document must then hold
        // EXIT, with isPixOpen false.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowLooper.idleMainLooper()
        assertEquals("EXIT", doc.get().result.data?.get("state"))
        assertEquals(false, doc.get().result.data?.get("isPixOpen"))
    }
}
