/*
 * Tests rules inside the app's own Koin-provided components, each run against the app graph that
 * MyApp starts under AppEnv. The rules covered are the auth header, version comparison, per-tablet
 * video quotas, location validity, the motion gate, embeddings and face crops, the Room file at an
 * old version, and the downloader's resume logic. Native graphics mode gives bitmaps real pixels,
 * which the crop checks and ML Kit face detection need. Most checks list several inputs with their
 * expected outputs in one assertEquals, so a mismatch shows the whole table at once.
 */
package com.ixveria.ixveria

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ixveria.ixveria.Presention.viewModel.*
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel.AdsGateState.*
import com.ixveria.ixveria.data.local.dp.AppDatabase
import com.ixveria.ixveria.data.local.dp.dao.AdAssetsDao
import com.ixveria.ixveria.data.local.dp.dao.AdVideoStateDao
import com.ixveria.ixveria.data.local.entity.AdAssetsEntity
import com.ixveria.ixveria.data.local.entity.AdVideoStateEntity
import com.ixveria.ixveria.data.network.AuthInterceptor
import com.ixveria.ixveria.data.network.downloader.AdFiles
import com.ixveria.ixveria.data.network.downloader.AdsDownloader
import com.ixveria.ixveria.util.AppPreferences
import com.ixveria.ixveria.util.alignAndCropFast
import com.ixveria.ixveria.util.cosineSimilarity
import com.ixveria.ixveria.util.prepareFaceForEmbeddingEnrollment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.*
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)
    /**
     * The reified type lets koin<X>() resolve a definition by type from the global context. It
     * throws if no definition exists.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    /**
     * lazy, so AppPreferences is only built after env's before() has run and the application is
     * available.
     */
    private val prefs by lazy { AppPreferences(env.app) }

    @Test
    fun bearerGoesOnlyWithAnUnexpiredToken() {
        // sent saves a token and an expiry, then sends one request through the app's
        // AuthInterceptor. A second interceptor records the Authorization header and answers 204
        // itself, so nothing leaves the process. The initial "?" tells "never reached" apart from
        // "no header" (null).
        fun sent(token: String, expire: String): String? {
            prefs.putString("token", token); prefs.putString("token_expire", expire)
            var auth: String? = "?"
            OkHttpClient.Builder().addInterceptor(koin<AuthInterceptor>()).addInterceptor { c ->
                auth = c.request().header("Authorization")
                Response.Builder().request(c.request()).protocol(Protocol.HTTP_1_1).code(204).message("").body("".toResponseBody()).build()
            }.build().newCall(Request.Builder().url("http://127.0.0.1/").build()).execute().close()
            return auth
        }
        // Formats now plus dt milliseconds in the pattern the expiry uses. For example, at(60_000)
        // is one minute ahead and at(-60_000) is one minute ago.
        fun at(dt: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis() + dt)
        // An expiry a minute ahead gives "Bearer t1", and one a minute ago gives no header. A
        // blank token " " gets no header even with a valid expiry.
        assertEquals(listOf("Bearer t1", null, "Bearer t1", "Bearer t1", null), // unreadable or no expiry: not expired
            listOf("t1" to at(60_000), "t1" to at(-60_000), "t1" to "tomorrow", "t1" to "", " " to at(60_000)).map { (t, e) -> sent(t, e) })
    }

    @Test
    fun rejectedTokenIsClearedAndGoesToLogin_versionsCompareByNumber() {
        val splash = koin<SplashViewModel>()
        // Parts compare as numbers: 1.2.10 beats 1.2.9 because 10 > 9, where text order would say
        // otherwise, and 2 beats 1.9.9. 1.2 against 1.2.0 is not newer, and 1.1.99 is below 1.2.
        assertEquals(listOf(true, true, false, false),
            listOf("1.2.10" to "1.2.9", "2" to "1.9.9", "1.2" to "1.2.0", "1.1.99" to "1.2").map { (s, l) -> splash.isServerNewer(s, l) })

        env.signIn("approved")
        // The server expires the token one second in the past. After launch the app must end on
        // login, with the token and its expiry emptied.
        env.server.setTokenExpiry(EMAIL, System.currentTimeMillis() - 1_000)
        ActivityScenario.launch<MainActivity>(Intent(env.app, MainActivity::class.java)).use {
            // The main looper is idled inside the wait because the route change is posted to it.
            compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); loadLastRoute(env.app) == "login" }
        }
        assertEquals("" to "", prefs.getString("token") to prefs.getString("token_expire"))
    }

    @Test
    fun videoListTakesThisTabletsQuotaAndSpendsItDownToZero() {
        env.signIn()
        val cairo = env.server.data.ads.filter { it.cityId == 1 }
        // The city-1 ads are rewritten: 101 gets one slot on tablet "7", the tablet signIn saves,
        // and 102 gets three slots on tablet "8". Two extra copies of the first ad are appended.
        env.server.replaceAds(cairo.map {
            when (it.id) { 101 -> it.copy(slots = mapOf("7" to 1)); 102 -> it.copy(slots = mapOf("8" to 3)); else -> it }
        } + cairo[0].copy(id = 105, bigWindow = false, photo = null) + cairo[0].copy(id = 106, valid = false))
        koin<LocationViewModel>().start()
        val vm = koin<AdsViewModel>()
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); vm.uiState.value is AdsUiState.Success }
        // The extra idle lets work that is still posted after Success finish before the lists are
        // read.
        ShadowLooper.idleMainLooper()
        // 105: small window, no photo; 106: not valid. Slots: 102 on tablet 8 only, 103 0, 104 none.
        assertEquals(listOf(101, 102, 103, 104), vm.validAds.value.map { it.id })
        // Only 101 has a slot on this tablet, so it alone is a video ad.
        assertEquals(listOf(101), vm.videoAds.value.map { it.id })
        // Two uses against a quota of 1 must leave the quota at 0, not -1, and drop 101 from
        // videoAds.
        vm.consumeOneVideoSlot(101)
        vm.consumeOneVideoSlot(101)
        ShadowLooper.idleMainLooper()
        assertTrue(vm.getVideoQuota(101) == 0 && vm.videoAds.value.isEmpty())

        // (0,0) is rejected, latitude 90.5 is beyond ±90 and longitude -180.5 is beyond ±180. (0,
        // 31.2) passes, so a zero latitude alone is not refused.
        assertEquals(listOf(false, false, false, true),
            listOf(0.0 to 0.0, 90.5 to 31.0, 30.0 to -180.5, 0.0 to 31.2).map { (a, b) -> vm.isValidLocation(a, b) })
    }

    @Test
    fun gateResumesOnMovementByFixAccuracyButNotFromNoPassenger() {
        // Starts the gate monitor and feeds each sample as speed in m/s, 0, and accuracy in
        // metres. It reads the resulting state, then stops the monitor so the next run starts
        // over.
        fun gateAfter(vararg samples: Pair<Float, Float?>) = koin<FaceViewModel>().run {
            startAdsGateMonitor()
            assertEquals(PAUSED_NO_LOCATION, gateState.value) // not moving when the ads open
            samples.forEach { (mps, acc) -> onMotionUpdate(mps, 0f, acc) }
            gateState.value.also { stopAdsGateMonitor() }
        }
        // 1.8 m/s × 3.6 = 6.48 km/h, and 2.5 m/s × 3.6 = 9 km/h.
        val slow = 1.8f to 8f // 6.5 km/h
        val noAcc = 2.5f to null // 9 km/h
        // Speed needed: 5 km/h for fixes within 10 m, 7 within 20 m, else 10 (no accuracy = 50 m); three fast fixes.
        assertEquals(listOf(RUNNING, PAUSED_NO_LOCATION, PAUSED_NO_LOCATION, PAUSED_NO_LOCATION), listOf(gateAfter(slow, slow, slow),
            gateAfter(slow, slow, 1.8f to 15f), gateAfter(noAcc, noAcc, noAcc), gateAfter(9f to 5f, 9f to 5f)))

        val vm = koin<FaceViewModel>()
        vm.startAdsGateMonitor()
        // A stationary fix with good accuracy, then gate evaluations 90 s apart. The three fast
        // fixes that follow must not lift the no-passenger pause.
        vm.onMotionUpdate(0f, 0f, 5f)
        val t = System.currentTimeMillis()
        vm.evaluateGate(t)
        vm.evaluateGate(t + 90_000) // no passenger for 90 s
        repeat(3) { vm.onMotionUpdate(9f, 0f, 5f) }
        assertEquals(PAUSED_NO_PASSENGER, vm.gateState.value)
        vm.stopAdsGateMonitor()
    }

    @Test
    fun driverEmbeddingsCompareAndStore_onlyDetailedCropsQualify() {
        // Rounds to three decimals so float noise cannot break equality. For example, (3,4)·(6,8)
        // = 50 and 5 × 10 = 50, so the result is 1.
        fun cos(a: FloatArray, b: FloatArray) = Math.round(cosineSimilarity(a, b) * 1000) / 1000f
        assertEquals(listOf(1f, 0f, 1f), listOf( // a zero vector gives 0, not NaN; only the common length counts
            cos(floatArrayOf(3f, 4f), floatArrayOf(6f, 8f)), cos(floatArrayOf(0f, 0f), floatArrayOf(1f, 1f)),
            cos(floatArrayOf(1f, 2f), floatArrayOf(1f, 2f, 9f))))

        // 128 values from -0.5 up to just under 0.5. The round trip is checked by content, not by
        // reference.
        val emb = FloatArray(128) { it / 128f - 0.5f }
        DriverEnrollmentStore.saveFront(env.app, emb)
        DriverEnrollmentStore.saveRight(env.app, FloatArray(15) { 1f })
        val (front, right, left) = DriverEnrollmentStore.loadAll(env.app)
        assertTrue(emb.contentEquals(front) && right == null && left == null) // right: fewer than 16 values

        // 8-px checks of two greys (the luma stats sample every 8th pixel)
        fun crop(a: Int, b: Int) = Bitmap.createBitmap(IntArray(112 * 112) { i ->
            if ((i % 112 / 8 + i / 112 / 8) % 2 == 0) Color.rgb(a, a, a) else Color.rgb(b, b, b) }, 112, 112, Bitmap.Config.ARGB_8888)
        // The 80/160 checkerboard has contrast at mid brightness and passes. Flat 128 has no
        // variation, 10/70 is too dark and 190/250 too bright, so those three fail.
        assertEquals(listOf(true, false, false, false), // detailed, flat, dark, overexposed
            listOf(crop(80, 160), crop(128, 128), crop(10, 70), crop(190, 250)).map(::isGoodCropForEmbedding))
    }

    @Test
    fun tiltedFaceIsCroppedWhereItLiesAfterLevelling() {
        // The driver's face turned 25 degrees on the frame's grey.
        val tilted = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888).also {
            // The grey fill is drawn before the canvas rotates 25° about (240,175), so only
            // faceFrame() is drawn turned.
            Canvas(it).apply { drawColor(Color.rgb(128, 128, 128)); rotate(25f, 240f, 175f); drawBitmap(faceFrame(), 0f, 0f, null) }
        }
        // result reads the Task directly, which throws unless detection has already completed.
        // single() requires exactly one face.
        val face = FaceDetection.getClient(FaceDetectorOptions.Builder().setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL).build())
            .process(InputImage.fromBitmap(tilted, 0)).result.single()
        // Enrolment's crop and the passenger gate's: skin in the middle, not the background.
        val crops = listOf(prepareFaceForEmbeddingEnrollment(tilted, face)!!, alignAndCropFast(tilted, face.boundingBox, face)!!)
        // Red above 200 at the centre is taken as skin. The grey background has red 128, so a crop
        // that landed off the face would fail.
        assertEquals(listOf(true, true), crops.map { Color.red(it.getPixel(it.width / 2, it.height / 2)) > 200 })
    }

    @Test
    fun databaseAtSchemaVersionOneKeepsItsRows_videoStatesComeNewestFirst() = runBlocking {
        val asset = AdAssetsEntity(101, true, null, "/v.mp4", null, null, null, null, 1L)
        // The file as an installed app leaves it, at the schema version AppDatabase declares.
        Room.databaseBuilder(env.app, AppDatabase::class.java, "ixveria.db").build().run { adAssetsDao().upsert(asset); close() }
        SQLiteDatabase.openDatabase(env.app.getDatabasePath("ixveria.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = 1 }
        assertEquals(listOf(asset), koin<AdAssetsDao>().getAll())

        val states = koin<AdVideoStateDao>()
        // Times are 10, 30 and 20, so newest-first order is 2, 3, 1.
        listOf(1 to 10L, 2 to 30L, 3 to 20L).forEach { (id, at) -> states.upsert(AdVideoStateEntity(id, 0, 1, false, at, null)) }
        assertEquals(listOf(2, 3, 1), states.getAll().map { it.adId })
    }

    @Test
    fun downloaderKeepsAFinishedFileAndRefetchesAnEmptyOne() = runBlocking {
        val dl = koin<AdsDownloader>()
        val url = "${env.server.baseUrl}media/photo/101.png"
        val file = AdFiles.imageFile(env.app, 101, "png")
        val size = File("stubs/adsserver/media/photo/101.png").length()
        // The return value is the bytes fetched by this call. The first call fetches the full
        // file, the repeat fetches 0 because the file is complete, and an emptied file is fetched
        // in full again.
        assertEquals(size, dl.download(url, file))
        assertEquals(0L, dl.download(url, file))
        file.writeBytes(ByteArray(0))
        assertEquals(size, dl.download(url, file))
    }
}
