/*
 * Drives driver enrolment end to end. Frames go straight to DriverEnrollViewModel.onCaptureBitmap,
 * the licence arrives through an answered gallery request, and the upload is checked on
 * env.server. Captures follow the order front, right, left, then licence. A rejected frame changes
 * only the message and stores no embedding. Retaking a face after the licence clears the licence,
 * which must then be picked again before submitting.
 */
package com.ixveria.ixveria

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixveria.ixveria.Presention.viewModel.DriverEnrollViewModel
import com.ixveria.ixveria.Presention.viewModel.DriverEnrollmentStore
import com.ixveria.ixveria.Presention.viewModel.DriverPose
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnrollTest {
    private val env = AppEnv()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun threePosesAndLicenceAreUploadedThenPendingApproval_badFramesMarkNothing() {
        env.signIn("none")
        val scenario = ActivityScenario.launch<MainActivity>(Intent(env.app, MainActivity::class.java).putExtra("start_route", "face_driver"))
        compose.waitForText(env.app.getString(R.string.driver_enroll_title))
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        val vm = activity.screenViewModel<DriverEnrollViewModel>()
        // What the capture button does with the frame it grabs from the preview.
        fun capture(frame: Bitmap) {
            val before = vm.state
            compose.runOnIdle { vm.onCaptureBitmap(activity, frame) }
            // vm.state is replaced on each result, so reference inequality shows that the capture
            // has been handled.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.state !== before }
        }

        // An empty scene, then a turned face while front is expected, must each be rejected with
        // its own message.
        capture(faceFrame(face = false))
        compose.waitForText("مش شايف وش واضح")
        capture(faceFrame(turn = 0.4f))
        compose.waitForText("بص قدّام الكاميرا")
        assertEquals(DriverPose.FRONT, vm.state.step)
        // All pose slots in the store are still empty after the two rejections.
        assertTrue(!vm.state.doneFront && DriverEnrollmentStore.loadAll(env.app).toList().all { it == null })

        capture(faceFrame())
        capture(faceFrame(turn = 0.4f))
        // Right takes a +0.4 turn and left a −0.4 turn, each captured in that order.
        capture(faceFrame(turn = -0.4f))
        assertTrue(vm.state.doneFront && vm.state.doneRight && vm.state.doneLeft)
        assertEquals(DriverPose.LICENSE, vm.state.step)
        assertTrue(DriverEnrollmentStore.loadAll(env.app).toList().all { it != null })

        // The licence from the gallery picker.
        val licence = File(env.app.cacheDir, "licence.png")
        // A plain white PNG serves as the licence image.
        licence.outputStream().use { faceFrame(face = false).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun pickLicence() {
            compose.onNodeWithText(env.app.getString(R.string.pick_license_from_gallery)).performClick()
            // Robolectric records the picker launch; answering it with RESULT_OK and the file's
            // URI plays the gallery's reply.
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(licence)))
            compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); vm.state.doneLicense }
        }
        pickLicence()
        // A face retaken after the licence (its thumbnail tapped) is captured again, then the licence.
        compose.onNodeWithContentDescription(env.app.getString(R.string.pose_front)).performClick()
        capture(faceFrame())
        assertTrue(vm.state.doneFront && !vm.state.doneLicense)
        pickLicence()

        compose.onNodeWithText("Submit for Verification").performClick()
        compose.waitForText(env.app.getString(R.string.pending_driver_images))
        val upload = env.server.uploads.single()
        assertEquals(setOf("front", "right", "left", "license"), upload.files.keys)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so all four files were sent as JPEG.
        assertTrue(upload.files.values.all { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() })
        // The form field carries the signed-in user's id.
        assertEquals("42", upload.fields["userID"])
    }
}
