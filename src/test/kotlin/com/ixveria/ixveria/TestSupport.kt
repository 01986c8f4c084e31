/*
 * Shared setup for the Robolectric tests. It provides an Application subclass, the account
 * constants, a JUnit rule that starts the local ads server and fakes network, permissions and
 * position, and two Compose helpers for waiting on and reading screen text. AppEnv.before() must
 * run before any activity starts. after() stops the server and Koin so the next test's application
 * can start Koin again.
 */
package com.ixveria.ixveria

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.adsserver.AdsServer

/**
 * MyApp as Robolectric runs it (robolectric.properties): Robolectric binds services to a null binder and
 * Firebase Sessions (under Crashlytics) then crashes sending to it, so its lifecycle service gets a real,
 * idle messenger before MyApp starts Firebase, as on a device.
 * Robolectric's native graphics set up their JNI class references on the first file decode, and doing so off
 * the main thread (the ads screen decodes on Dispatchers.IO) uses the wrong thread's JNIEnv and can abort the
 * JVM; one decode here, on the main thread, sets them up first, as a device's runtime has them before the app.
 */
class TestMyApp : MyApp() {
    override fun onCreate() {
        // Decoding an empty temp file yields no bitmap. Its only purpose is that the first decode
        // happens here, on the main thread, and the file is then deleted.
        File.createTempFile("decode", null, cacheDir).also { BitmapFactory.decodeFile(it.path) }.delete()
        // The binder comes from a Messenger on the main looper, so messages sent to it are just
        // queued there.
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder
        )
        // super.onCreate() runs last, so both preparations are in place before MyApp starts.
        super.onCreate()
    }
}

/** The driver account of stubs/adsserver/data.json. */
const val EMAIL = "driver@kiosk-ads.example"
/**
 * signIn sends these two values to the server's login endpoint.
 */
const val PASSWORD = "Kiosk#2024"

/**
 * The app's surroundings for one test: the ads-server stand-in on 127.0.0.1 with the app pointed at it
 * (the "ads.server.url" setting), internet, location and camera permission and a position in Cairo.
 * Put it outside the compose rule (RuleChain) or launch the activity in the test.
 */
class AppEnv : ExternalResource() {
    /**
     * Set in before(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var server: AdsServer
    /**
     * A getter, so every access returns the current test's application.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = AdsServer()
        // start() returns the base URL, which the app reads from this system property.
        System.setProperty("ads.server.url", server.start())
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA
        )
        setInternet(true)
        // The city-1 expectations in the QR and quota tests rely on this position.
        setLocation(30.0444, 31.2357)
    }

    override fun after() {
        server.stop()
        // The app starts Koin in onCreate, and the next test's start would fail while this one is
        // still running.
        stopKoin()
    }

    fun setInternet(on: Boolean) {
        // Fresh capabilities are built on every call. With on false they lack INTERNET, so the
        // active network reports no internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun setLocation(lat: Double, lng: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both providers get the same fix, at 5 m accuracy with the current wall and elapsed
        // times, so the fix counts as fresh whichever provider the app asks.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).setProviderEnabled(provider, true)
            shadowOf(lm).simulateLocation(Location(provider).apply {
                latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** A signed-in session as login leaves it (token from the stand-in). */
    fun signIn(faceStatus: String = "approved") {
        server.setFaceStatus(EMAIL, faceStatus)
        val prefs = com.ixveria.ixveria.util.AppPreferences(app)
        // A real HTTP GET to the local server with URL-encoded credentials. readText throws on an
        // HTTP error.
        val login = java.net.URL("${server.baseUrl}api/Login/oodi_pix_2026_73_Login?UserName=" +
            java.net.URLEncoder.encode(EMAIL, "UTF-8") + "&Password=" + java.net.URLEncoder.encode(PASSWORD, "UTF-8")).readText()
        // Token and ID must be present, or the read throws. A missing expiry or Guid is saved as
        // "".
        val model = com.google.gson.JsonParser.parseString(login).asJsonObject["model"].asJsonObject
        prefs.putString("token", model["Token"].asString)
        prefs.putString("token_expire", model["TokenExpireDate"]?.asString ?: "")
        prefs.putString("guid", model["Guid"]?.asString ?: "")
        prefs.putInt("userId", model["ID"].asInt)
        prefs.putString("email", EMAIL)
        // Tablet 7 is the key the quota test's slot maps use.
        prefs.putInt("tabletId", 7)
    }
}

/** Waits (running the main looper) until [text] is on screen; prints the tree when it never comes. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = true) {
    try {
        // Unmerged-tree matching also finds text inside merged nodes such as buttons.
        waitUntil(timeoutMs) {
            ShadowLooper.idleMainLooper()
            onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        // On timeout the tree is printed and the original error rethrown, so the test still fails.
        println(onRoot(useUnmergedTree = true).printToString())
        throw e
    }
}

/** The texts now on screen. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

