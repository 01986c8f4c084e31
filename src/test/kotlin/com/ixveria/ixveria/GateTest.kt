/*
 * Tests the face gate. A driver is enrolled straight into DriverEnrollmentStore, then painted
 * frames are pushed through the screen's FaceAnalyzer as ImageProxy objects backed by bitmaps. The
 * test checks the saved last route after each phase. The enrolled driver, seen upright or through
 * a rotated camera, and an empty scene must leave the app on the face screen. Only a passenger
 * face moves it to the ads screen. The same test times the tablet heartbeat against the main
 * looper's clock.
 */
package com.ixveria.ixveria

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ixveria.ixveria.Presention.viewModel.DriverEnrollmentStore
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel
import com.ixveria.ixveria.util.ArcFaceEmbedder
import com.ixveria.ixveria.util.FaceAnalyzer
import com.ixveria.ixveria.util.flipHorizontal
import com.ixveria.ixveria.util.prepareFaceForEmbeddingEnrollment
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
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
class GateTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /** A CameraX frame over a bitmap (one RGBA_8888 plane), as ImageAnalysis hands it on, upright once turned by [rotation]. */
    private class BitmapFrame(private val bmp: Bitmap, private val rotation: Int) : ImageProxy {
        // Pixels are copied once; rewind undoes the position that copyPixelsToBuffer advanced, so
        // readers start at byte 0.
        private val rgba = ByteBuffer.allocate(bmp.byteCount).also { bmp.copyPixelsToBuffer(it); it.rewind() }
        private val plane = object : Image.Plane() {
            // Four bytes per pixel with no row padding, so a 480 px wide frame has 1920 bytes per
            // row.
            override fun getRowStride() = bmp.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = rgba
        }
        private val media = object : Image() {
            override fun getFormat() = PixelFormat.RGBA_8888
            override fun getWidth() = bmp.width
            override fun getHeight() = bmp.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Plane> = arrayOf(plane)
            override fun close() {}
        }
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, bmp.width, bmp.height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = bmp.height
        override fun getWidth() = bmp.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = plane.rowStride
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = rgba
        })
        // Rotation is the only value the test varies; the timestamp and the last argument are zero
        // and the matrix is the identity.
        override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, rotation, Matrix(), 0)
        override fun getImage(): Image = media
        // Returns the source bitmap unturned; the rotation is reported only through getImageInfo.
        override fun toBitmap(): Bitmap = bmp
    }

    /** The driver's embeddings as enrolment stores them (front, right, left). */
    private fun enrolDriver() {
        val detector = FaceDetection.getClient(FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL).build())
        val embedder = ArcFaceEmbedder(env.app)
        fun emb(turn: Float): FloatArray {
            val frame = faceFrame(turn)
            // result is read directly, so detection must already have finished. single() fails
            // unless exactly one face is found, and !! fails if no crop is produced.
            val crop = prepareFaceForEmbeddingEnrollment(frame, detector.process(InputImage.fromBitmap(frame, 0)).result.single())!!
            val a = embedder.embed(crop)
            val b = embedder.embed(flipHorizontal(crop))
            // The crop and its mirror are embedded and averaged element by element, so 0.2 and 0.4
            // give 0.3. The average is not renormalised.
            return FloatArray(a.size) { (a[it] + b[it]) / 2f }
        }
        // Yaw 0, +0.4 and −0.4 produce the front, right and left embeddings.
        DriverEnrollmentStore.saveFront(env.app, emb(0f))
        DriverEnrollmentStore.saveRight(env.app, emb(0.4f))
        DriverEnrollmentStore.saveLeft(env.app, emb(-0.4f))
    }

    /** Frames for [ms] of wall-clock time (FaceViewModel's clock) until [done]. */
    private fun feed(analyzer: FaceAnalyzer, frame: Bitmap, ms: Long, rotation: Int = 0, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            analyzer.analyze(BitmapFrame(frame, rotation))
            // Runs up to 50 ms of posted main-thread work, then lets 30 ms of real time pass,
            // since FaceViewModel measures on the wall clock.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
            // Returns true early once done holds; otherwise it returns false when ms has elapsed.
            if (done()) return true
        }
        return false
    }

    @Test
    fun passengerOpensTheAds_driverOrNoFaceStays_heartbeatEveryMinute() {
        env.signIn("approved")
        enrolDriver()
        val scenario = ActivityScenario.launch<MainActivity>(Intent(env.app, MainActivity::class.java).putExtra("start_route", "face_detect"))
        compose.waitForText(env.app.getString(R.string.face_policy))
        lateinit var analyzer: FaceAnalyzer
        scenario.onActivity { analyzer = it.screenViewModel<FaceViewModel>().analyzer }

        // The first heartbeat is sent soon after the screen opens.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); env.server.heartbeats.isNotEmpty() }
        var seconds = 0 // main-looper seconds until the next beat (its delay may start after the first one is recorded)
        // Each poll advances the looper by one second and counts it, so seconds approximates the
        // delay between the first two beats.
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); seconds++; env.server.heartbeats.size >= 2 }
        // Fails if the second beat came in fewer than 59 looper seconds.
        assertTrue("next beat after $seconds s", seconds >= 59)

        // The enrolled driver alone, for longer than a passenger needs, then nobody: the gate stays shut.
        feed(analyzer, faceFrame(), 7_000)
        feed(analyzer, faceFrame(face = false), 2_000)
        // The driver again from a camera mounted sideways: each frame a quarter turn off, upright at 90 degrees.
        feed(analyzer, Bitmap.createBitmap(faceFrame(), 0, 0, 480, 360, Matrix().apply { postRotate(-90f) }, true), 7_000, rotation = 90)
        feed(analyzer, faceFrame(face = false), 2_000)
        // Neither the driver nor an empty scene changed the route.
        assertEquals("face_detect", loadLastRoute(env.app))
        // A face in passenger skin, left of centre at cx 0.3, must open the ads within 15 s.
        assertTrue(feed(analyzer, faceFrame(skin = PASSENGER_SKIN, cx = 0.3f), 15_000) { loadLastRoute(env.app) == "ads_screen" })
    }
}
