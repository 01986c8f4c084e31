/*
 * Runs driver enrollment on a two-pane screen. The left pane shows the pose steps, the capture or
 * submit button and the status text. The right pane shows a circular live camera preview with a
 * hint image. Three face poses are taken from the front camera, and the license photo comes from
 * the back camera or the gallery. A capture waits through a 3-second countdown, then
 * captureBitmapFromPreview reads the frame currently shown by the PreviewView and passes it to the
 * view model. What is displayed (step, done flags, thumbnails, message, error, completed) comes
 * from the view model's state, so this code only reads that state and forwards user actions to it.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.ixveria.ixveria.R
import com.ixveria.ixveria.Presention.viewModel.DriverEnrollViewModel
import com.ixveria.ixveria.Presention.viewModel.DriverPose
import com.ixveria.ixveria.ui.theme.poppins
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

@Composable
fun DriverEnrollCameraScreen(
    navController: NavHostController,
    model: DriverEnrollViewModel = koinViewModel()
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val state = model.state

    // Null hides the overlay. During a capture it holds 3, 2 or 1, the number drawn over the
    // preview.
    val countdown = remember { mutableStateOf<Int?>(null) }
    // True from the tap on capture until the frame has been handed off. It disables the button,
    // and the click handler also checks it, so a quick double tap cannot start two countdowns.
    val isCounting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Null until CameraPreview calls onViewCreated. While it is null, pressing capture does
    // nothing.
    val previewView = remember { mutableStateOf<PreviewView?>(null) }

    // Precondition: the screen must be hosted directly by an Activity, because any other context
    // makes this cast throw ClassCastException. The window is needed below for the keep-screen-on
    // flag.
    val activity = context as Activity

    // Gallery picker used only at the license step. A null uri, as when the user cancels, is
    // ignored.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                try {
                    // Any exception while decoding the chosen image ends in a short toast instead
                    // of a crash, and the model is not called in that case.
                    val bitmap = MediaStore.Images.Media
                        .getBitmap(context.contentResolver, it)
                    model.onCaptureBitmap(context, bitmap)
                } catch (e: Exception) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.failed_load_image),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    // Keep the screen awake while this screen is shown
    DisposableEffect(Unit) {
        // Added when the screen enters composition and cleared in onDispose, so the flag does not
        // outlive this screen.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .padding(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Weight 1f here and on the preview Box gives each pane half of the row's width.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.driver_enroll_title),
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = poppins,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.driver_enroll_subtitle),
                color = Color.DarkGray,
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = poppins,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(24.dp))

            Text(
                text = stringResource(R.string.steps),
                modifier = Modifier.fillMaxWidth(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = poppins,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(12.dp))

            // One StepRow per DriverPose. Each row reads its own done flag and thumbnail from
            // state, and tapping that row's thumbnail calls retake for the matching pose.
            StepRow(
                title = stringResource(R.string.pose_front),
                done = state.doneFront,
                thumb = state.frontThumb,
                onRetake = { model.retake(DriverPose.FRONT, context) }
            )
            StepRow(
                title = stringResource(R.string.pose_right),
                done = state.doneRight,
                thumb = state.rightThumb,
                onRetake = { model.retake(DriverPose.RIGHT, context) }
            )
            StepRow(
                title = stringResource(R.string.pose_left),
                done = state.doneLeft,
                thumb = state.leftThumb,
                onRetake = { model.retake(DriverPose.LEFT, context) }
            )
            StepRow(
                title = stringResource(R.string.pose_card_license),
                done = state.doneLicense,
                thumb = state.licenseThumb,
                onRetake = { model.retake(DriverPose.LICENSE, context) }
            )

            // The gallery option is offered only while the current step is the license.
            if (state.step == DriverPose.LICENSE) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { launcher.launch("image/*") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text(stringResource(R.string.pick_license_from_gallery)) }
            }

            Spacer(Modifier.height(24.dp))

            // Once the state is completed, submit replaces capture. The upload callback either
            // navigates to the pending_approval route or shows a toast, depending on its success
            // flag.
            if (state.completed) {
                Button(
                    onClick = {
                        model.upload3FacesToServer(context) { success ->
                            if (success) {
                                navController.navigate("pending_approval")
                            } else {
                                Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.app_color)
                    )
                ) { Text("Submit for Verification") }
            } else {
                Button(
                    onClick = {
                        if (!isCounting.value) {
                            // If no preview has been reported yet, the tap is dropped and
                            // isCounting stays false, so the button remains usable.
                            previewView.value?.let { pv ->
                                isCounting.value = true
                                // Set before the coroutine starts so the overlay appears at once.
                                // The loop then shows 3, 2 and 1 for 1000 ms each, so the frame is
                                // read about 3 seconds after the tap.
                                countdown.value = 3
                                // Count down from 3, then grab a frame from the preview
                                scope.launch {
                                    for (i in 3 downTo 1) {
                                        countdown.value = i
                                        delay(1000)
                                    }
                                    // Clearing the countdown removes the dimmed overlay box from
                                    // the composition.
                                    countdown.value = null
                                    // A null bitmap is dropped without calling the model, so the
                                    // user can simply press capture again.
                                    captureBitmapFromPreview(pv) { bmp ->
                                        bmp?.let {
                                            model.onCaptureBitmap(context, it)
                                        }
                                    }
                                    // This line runs after the synchronous capture callback, so
                                    // the button stays disabled through both the countdown and the
                                    // hand-off. If the screen leaves composition mid-countdown,
                                    // the scope is cancelled, but this remembered state is
                                    // discarded with it.
                                    isCounting.value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = !isCounting.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.app_color)
                    )
                ) {
                    Text(text = stringResource(R.string.capture))
                }
            }

            Spacer(Modifier.height(8.dp))
            // The status message is always shown. The red error line below appears only when
            // state.error is non-null.
            Text(
                text = state.message,
                modifier = Modifier.fillMaxWidth(),
                color = Color.Gray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = poppins,
                textAlign = TextAlign.Center
            )
            state.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Red,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = poppins,
                    textAlign = TextAlign.Right
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // The license step uses the back camera, and every face pose uses the front camera.
            val selector = if (state.step == DriverPose.LICENSE)
                CameraSelector.DEFAULT_BACK_CAMERA
            else CameraSelector.DEFAULT_FRONT_CAMERA

            Box(
                modifier = Modifier
                    .size(380.dp)
                    .clip(CircleShape)
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                // Keyed on whether the step is LICENSE, so CameraPreview is rebuilt only when
                // switching between front and back camera. FRONT, RIGHT and LEFT share one preview
                // instance. A rebuilt preview reports itself again through onViewCreated.
                key(state.step == DriverPose.LICENSE) {
                    CameraPreview(
                        Modifier.fillMaxSize(),
                        owner = owner,
                        selector = selector,
                        onViewCreated = { previewView.value = it }
                    )
                }

                // While countdown is non-null, this draws a 45% black overlay with the number
                // inside the circular clip, on top of the preview.
                countdown.value?.let { sec ->
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "$sec",
                            color = Color.White,
                            fontSize = 72.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // Picks a hint image per step. Because this when is used as a value, it must cover
            // every DriverPose, so a new pose needs a branch here before the code compiles.
            val faceIc = when (state.step) {
                DriverPose.FRONT -> R.drawable.face_ic
                DriverPose.RIGHT -> R.drawable.img
                DriverPose.LEFT -> R.drawable.img_1
                DriverPose.LICENSE -> R.drawable.ixveria_logo_ic
            }
            Image(
                painter = painterResource(faceIc),
                contentDescription = null,
                modifier = Modifier
                    .size(80.dp)
                    .align(Alignment.CenterEnd)
            )
        }
    }
}

/**
 * The chip turns dark green when done and translucent black otherwise. Its onClick is empty, so
 * only the thumbnail acts as a retake control.
 */
@Composable
fun StepRow(
    title: String,
    done: Boolean,
    thumb: Bitmap?,
    onRetake: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AssistChip(
            onClick = {},
            label = { Text(title) },
            colors = AssistChipDefaults.assistChipColors(
                containerColor = if (done) Color(0xFF1B5E20) else Color.Black.copy(alpha = 0.55f),
                labelColor = Color.White
            )
        )
        Spacer(Modifier.width(12.dp))
        // Retake depends only on a thumbnail being present, not on done. Without a thumbnail the
        // row shows the not-captured text and has nothing to tap.
        thumb?.let { bmp ->
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = title,
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.1f))
                    .clickable { onRetake() }
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.press_to_retake),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        } ?: run {
            Text(
                text = stringResource(R.string.not_captured_yet),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Reads the frame currently displayed by the PreviewView and calls onResult exactly once, before
 * returning, with either that bitmap or null. PreviewView.getBitmap must run on the UI thread,
 * which holds here because the caller's scope comes from rememberCoroutineScope in the
 * composition.
 */
fun captureBitmapFromPreview(
    previewView: PreviewView,
    onResult: (Bitmap?) -> Unit
) {
    try {
        // Null when the preview is not yet showing a frame, for example right after the camera is
        // bound.
        val bmp = previewView.bitmap
        onResult(bmp)
    } catch (e: Exception) {
        // Only the exception message is logged, under the tag CAM. The stack trace is not kept,
        // and the caller learns of the failure only through the null result.
        Log.e("CAM", "capture error: ${e.message}")
        onResult(null)
    }
}
