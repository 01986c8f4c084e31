/*
 * Shows a rear-framed camera preview with face boxes drawn over it and two policy texts below.
 * FaceViewModel supplies the analyzer for the preview and exposes detected faces and the analysed
 * image size as flows. These flows are collected into state and passed to FaceOverlay, together
 * with the preview size that CameraPreview reports back. While the screen is in composition it
 * keeps the display on at near-full brightness and sends a heartbeat through LoginViewModel every
 * minute. Each navigation event from FaceViewModel moves to the ads screen.
 */
package com.ixveria.ixveria

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ixveria.ixveria.Presention.view.CameraPreview
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel
import com.ixveria.ixveria.Presention.viewModel.LoginViewModel
import com.ixveria.ixveria.ui.theme.poppins
import com.ixveria.ixveria.util.UIFace
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

@Composable
fun FaceDetectionScreen(
    navController: NavHostController,
) {

    // Both view models are resolved through Koin for the current view model store owner.
    val faceViewModel: FaceViewModel = koinViewModel()
    val loginViewModel: LoginViewModel = koinViewModel()

    val faces by faceViewModel.faces.collectAsState()
    val imageSize by faceViewModel.imageSize.collectAsState()

    // Stays 0 until onSizeChanged reports the preview size, so boxes collapse until then.
    var previewWidth by remember { mutableStateOf(0) }
    var previewHeight by remember { mutableStateOf(0) }

    val context = LocalContext.current
    // The cast requires the hosting context to be an Activity, since the window brightness and
    // keep-screen-on flag below are set through it.
    val activity = context as Activity

    // Runs once on entering composition, and initFaceNet is awaited before onScreenOpen.
    // Reassigning window.attributes is what applies the changed brightness.
    LaunchedEffect(Unit) {
        faceViewModel.initFaceNet(context)
        faceViewModel.onScreenOpen()
        // 화면 밝게 (최대 밝기)
        val window = activity.window
        val layoutParams = window.attributes
        layoutParams.screenBrightness = 0.99f // 밝기 최대
        window.attributes = layoutParams
    }

    // 🔥 1분마다 태블릿에서 발생하는 이벤트
    LaunchedEffect(Unit) {
        // The first heartbeat is sent immediately. The loop ends only when leaving composition
        // cancels this coroutine, typically while it is suspended in delay.
        while (true) {
            loginViewModel.startTabletHeart()
            delay(60_000)  // 60초
        }
    }

    // 화면이 켜진 상태 유지
    DisposableEffect(Unit) {
        activity.window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Clearing the flag here ties keep-screen-on to the lifetime of this screen.
        onDispose {
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    LaunchedEffect(Unit) {
        // collect suspends for as long as the screen is composed, so every emission triggers a
        // navigation. popUpTo with inclusive removes face_detect from the back stack.
        // launchSingleTop keeps repeated events from stacking extra ads_screen entries.
        faceViewModel.navigateEvent.collect {
            // ✅ ViewModel 로직은 여기서 호출
            faceViewModel.onNavigateFromFaceDetect("ads_screen")
            // Navigate
            navController.navigate("ads_screen") {
                popUpTo("face_detect") { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The weights split the height left after the fixed 24dp spacer in a 1:8:2 ratio. The
            // preview box is then held to twice as wide as it is tall.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .weight(8f)
                    .aspectRatio(2f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                CameraPreview(
                    modifier = Modifier.fillMaxSize(),
                    analyzer = faceViewModel.analyzer,
                    onSizeChanged = { w, h ->
                        previewWidth = w
                        previewHeight = h
                    }
                )
                // Children draw in order: the preview, then the boxes, then the background image
                // at alpha 0.9 on top, so the preview and boxes show only faintly through it.
                FaceOverlay(
                    faces = faces,
                    modifier = Modifier.fillMaxSize(),
                    viewWidth = previewWidth.toFloat(),
                    viewHeight = previewHeight.toFloat(),
                    imageWidth = imageSize.first,
                    imageHeight = imageSize.second,
                    mirror = true
                )
                // 2. FaceOverlay 위에 background 이미지 (alpha 0.9 적용)
                Image(
                    painter = painterResource(R.drawable.background),
                    contentDescription = null,
                    modifier = Modifier
                        .alpha(0.9f) // 배경 이미지만 alpha 적용
                        .fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier
                    .weight(2f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.face_policy),
                    color = Color.Gray,
                    fontSize = 16.sp,
                    fontFamily = poppins,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.face_policy2),
                    color = Color.Gray,
                    fontSize = 16.sp,
                    fontFamily = poppins,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
fun FaceOverlay(
    faces: List<UIFace>,
    modifier: Modifier,
    viewWidth: Float,
    viewHeight: Float,
    imageWidth: Int,
    imageHeight: Int,
    mirror: Boolean,
) {
    Canvas(modifier = modifier) {
        // Until the first image size arrives, nothing is drawn, which also avoids dividing by zero
        // below.
        if (imageWidth == 0 || imageHeight == 0) return@Canvas

        val scaleX = viewWidth / imageWidth
        val scaleY = viewHeight / imageHeight
        // Taking the smaller factor fits the whole image inside the view, and the offsets centre
        // it. For example, a 1000x500 view with a 640x480 image gives a scale of about 1.042, a
        // scaled width of about 667, offsetX about 167 and offsetY 0.
        val scale = minOf(scaleX, scaleY)

        val offsetX = (viewWidth - imageWidth * scale) / 2f
        val offsetY = (viewHeight - imageHeight * scale) / 2f

        faces.forEach { face ->
            val box = face.rect

            var left = box.left * scale + offsetX
            var right = box.right * scale + offsetX

            // 좌우 반전
            if (mirror) {
                // Reflects both edges across the view width and swaps them so that left stays
                // below right. For example, left 200 and right 300 in a 1000-wide view become 700
                // and 800. Only the x axis is mirrored.
                val tmp = viewWidth - right
                right = viewWidth - left
                left = tmp
            }


            val top = box.top * scale + offsetY
            val bottom = box.bottom * scale + offsetY

            // Drivers are outlined in red and other faces in green, using an unfilled 3px stroke.
            drawRect(
                color = if (face.isDriver) Color.Red else Color.Green,
                topLeft = Offset(left, top),
                size = Size(right - left, bottom - top),
                style = Stroke(width = 3f)
            )
        }
    }
}
