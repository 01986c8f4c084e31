/*
 * Drives the QR screen of MainActivity under Robolectric and checks what it leaves behind against
 * the local ads server's data, the downloaded files and the Room table of ad assets. Each test
 * writes a signed-in session and launches straight onto the "qrcode" route. It then picks a city,
 * by location or by its on-screen label, and waits for the ready, failed or exit outcome. The
 * RuleChain runs AppEnv around the compose rule, so the server, its URL setting, permissions and
 * position exist before the activity starts. Waits go through waitForText so the main looper keeps
 * running while the screen updates.
 */
package com.ixveria.ixveria

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import com.ixveria.ixveria.Presention.viewModel.QrViewModel
import com.ixveria.ixveria.data.local.dp.AppDatabase
import com.ixveria.ixveria.data.network.downloader.AdFiles
import com.ixveria.ixveria.util.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.*
import java.io.File
import java.util.Locale

/** The app's own Geocoder. */
@Implements(Geocoder::class)
class CairoGeocoder {
    /**
     * Robolectric calls this in place of Geocoder.getFromLocation only in tests that list this
     * class as a shadow. It ignores the coordinates and the count and always answers one US-locale
     * address, whose admin area the by-location test expects to appear on screen as "Cairo".
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, n: Int) = listOf(Address(Locale.US).apply { adminArea = "Cairo (Al Qahirah)" })
}

@RunWith(RobolectricTestRunner::class)
class QrTest {
    /**
     * env is the outer rule, so its before() starts the server and sets the app's URL before the
     * compose rule runs. Its after() stops the server and Koin once the compose rule has finished.
     */
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Formats a string resource with its arguments, so assertions match exactly the text the
     * screen shows in the test's locale.
     */
    private fun s(id: Int, vararg a: Any) = env.app.getString(id, *a)
    /**
     * signIn must run before the launch so the token is already saved when MainActivity reads it.
     * The start_route extra opens the QR route directly, without going through splash.
     */
    private fun openQr(): ActivityScenario<MainActivity> {
        env.signIn()
        return ActivityScenario.launch<MainActivity>(Intent(env.app, MainActivity::class.java).putExtra("start_route", "qrcode"))
    }
    private fun chooseCity(name: String) {
        // Finds the city by name in the server's data and clicks its nameLT label, because that is
        // the text shown on screen. first() throws if no city has that name.
        val nameLT = env.server.data.cities.first { it.name == name }.nameLT
        compose.waitForText(nameLT)
        compose.onNodeWithText(nameLT).performClick()
    }

    @Test
    fun cityWithTwoAdsDownloadsToReadyThenNextOpensFaceDetect() {
        // Picking Alexandria should download every city-2 ad, here 201 and 202, and end on the
        // ready text.
        openQr().use { scenario ->
            chooseCity("Alexandria")
            compose.waitForText(s(R.string.ads_ready))
            lateinit var vm: QrViewModel
            scenario.onActivity { a ->
                val nav = MainActivity::class.java.getDeclaredField("navController").apply { isAccessible = true }.get(a) as NavHostController
                val store = nav.currentBackStackEntry!!.viewModelStore
                vm = store.keys().mapNotNull { store[it] }.filterIsInstance<QrViewModel>().single()
            }
            // Each ad must leave three non-empty local files: its video, its png image and its png
            // QR code.
            val files = listOf(201, 202).flatMap { id ->
                listOf(AdFiles.videoFile(env.app, id), AdFiles.imageFile(env.app, id, "png"), AdFiles.qrFile(env.app, id, "png"))
            }
            assertTrue(files.all { it.length() > 0 })
            // The expected total is the sum of the lengths of every city-2 ad's video, photo and
            // qr files under stubs/adsserver. listOfNotNull drops any medium the ad lacks, so a
            // null field adds 0. Requiring both totalBytes and downloadedBytes to equal this sum
            // means progress ended at exactly 100%.
            val served = env.server.data.ads.filter { it.cityId == 2 }
                .flatMap { listOfNotNull(it.video, it.photo, it.qr) }.sumOf { File("stubs/adsserver", it).length() }
            assertEquals(served, vm.totalBytes.value)
            assertEquals(served, vm.downloadedBytes.value)
            // runBlocking is needed because the DAO query suspends. The database comes from the
            // same global Koin context the app wrote through.
            val rows = runBlocking { GlobalContext.get().get<AppDatabase>().adAssetsDao().getAll() }
            assertEquals(setOf(201, 202), rows.map { it.adId }.toSet())
            assertTrue(rows.all { it.videoLocalPath != null && it.photoLocalPath != null && it.qrLocalPath != null })

            // Once the ads are ready, Next must lead to the face-detection screen, recognised by
            // its face_policy text.
            compose.onNodeWithText(s(R.string.next)).performClick()
            compose.waitForText(s(R.string.face_policy))
        }
    }

    @Test
    @Config(shadows = [CairoGeocoder::class])
    fun byLocationDownloadsNearbyAdsAndShowsTheGeocodersCity() {
        openQr().use {
            // The by-location button uses the position AppEnv set and the shadowed geocoder. The
            // ads expected are the city-1 ones.
            s(R.string.download_ads_by_location).let { compose.waitForText(it); compose.onNodeWithText(it).performClick() }
            compose.waitForText(s(R.string.ads_ready))
            compose.onNodeWithText(s(R.string.current_city, "Cairo")).assertExists()
            val near = env.server.data.ads.filter { it.cityId == 1 }
            val rows = runBlocking { GlobalContext.get().get<AppDatabase>().adAssetsDao().getAll() }.associateBy { it.adId }
            assertEquals(near.map { it.id }.toSet(), rows.keys)
            // ok holds when a non-empty local file exists exactly when the server gives a URL for
            // that medium. An ad without a photo must therefore have no photo path, and no listed
            // medium may be missing or empty.
            fun ok(p: String?, u: String?) = (p != null && File(p).length() > 0) == (u != null)
            assertTrue(near.all { rows.getValue(it.id).run { ok(videoLocalPath, it.video) && ok(photoLocalPath, it.photo) && ok(qrLocalPath, it.qr) } })
        }
    }

    @Test
    fun missingMediaShowsErrorWithDownloadAgain() {
        // The Luxor media are removed from the server before launch. The screen should then show
        // the failure text with the HTTP 404 code, offer a retry, and never reach the ready text.
        env.server.removeCityMedia("Luxor")
        openQr().use {
            chooseCity("Luxor")
            compose.waitForText(s(R.string.download_failed))
            compose.waitForText("404")
            compose.onNodeWithText(s(R.string.download_again)).assertExists()
            // fetchSemanticsNodes returns an empty list when nothing matches, so this checks
            // absence without throwing.
            assertTrue(compose.onAllNodesWithText(s(R.string.ads_ready)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun exitDialogKeepsOnWrongCodeAndLeavesOnTheSavedOne() {
        // The exit code is stored before launch so the dialog has a saved code to compare against.
        AppPreferences(env.app).putString("closeCode", "2468") // as login stores it (see LoginTest)
        openQr().use { scenario ->
            compose.waitForText(s(R.string.exit))
            compose.onNodeWithText(s(R.string.exit)).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("1357")
            // Once the dialog is open the exit text appears twice. The test takes the second match
            // as the dialog's confirm button.
            compose.onAllNodesWithText(s(R.string.exit))[1].performClick()
            compose.waitForText(s(R.string.wrong_code))
            compose.onNodeWithText(s(R.string.enter_code)).assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("2468")
            // The activity is captured up front, because waitUntil polls isFinishing outside
            // onActivity.
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            compose.onAllNodesWithText(s(R.string.exit))[1].performClick()
            // Entering the saved code must make the activity finish within 10 s.
            compose.waitUntil(10_000) { activity.isFinishing }
        }
    }
}
