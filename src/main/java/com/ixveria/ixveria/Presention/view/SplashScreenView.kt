/*
 * Start screen that gates the app on the location permission, then lets SplashViewModel run its
 * checks and turns the result into a route. startIfGranted is the single entry into the checks. It
 * is reached from the first launch, from the permission result and from each resume while
 * permission is missing. The started flag lets it call startChecks only once. Each state either
 * draws an in-place view (no internet, update, download progress, install, error, no ads) or
 * navigates away with splash removed from the back stack.
 */
package com.ixveria.ixveria.Presention.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.ixveria.ixveria.LocationGateState
import com.ixveria.ixveria.Presention.viewModel.SplashState
import com.ixveria.ixveria.Presention.viewModel.SplashViewModel
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins
import com.ixveria.ixveria.util.showToast
import org.koin.androidx.compose.koinViewModel

/**
 * Camera is requested together with location, but only the location pair gates the checks.
 */
private val SPLASH_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.CAMERA
)

/**
 * Either fine or coarse location is enough, so a grant of coarse only still opens the gate.
 */
private fun hasLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Draws a ComposableSingletons label in the current row. The label is a ComposableLambda; a cast
 * to a FunctionN type would fail (the arity check sees it as a Function2), so it is called as one.
 */
@Composable
internal fun RowScope.SingletonLabel(label: Any) {
    (label as ComposableLambda).invoke(this, currentComposer, 0)
}

/** Draws a ComposableSingletons lambda that takes no receiver (dialog title and text, icon). */
@Composable
internal fun SingletonContent(label: Any) {
    (label as ComposableLambda).invoke(currentComposer, 0)
}

/**
 * All navigation out of the splash happens in the state effect below; the rest of this composable
 * only draws and gates.
 */
@Composable
fun SplashScreen(navController: NavHostController) {
    val vm: SplashViewModel = koinViewModel()
    val context = LocalContext.current
    val activity = context as Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val state by vm.state.collectAsState()
    // Holds an APK Uri shared with InstallUriCollector; nothing else here reads or writes it.
    val pendingApkUri = remember { mutableStateOf<Uri?>(null) }
    // The gate is LOADING until the first permission check, so the spinner shows rather than the
    // permission dialog.
    val gate = remember { mutableStateOf(LocationGateState.LOADING) }
    // Set true right before startChecks, so later calls of startIfGranted only refresh the gate.
    val started = remember { mutableStateOf(false) }

    // Checks start once, and only after the location permission is granted.
    val startIfGranted = {
        gate.value = if (hasLocationPermission(context)) LocationGateState.OK else LocationGateState.NO_PERMISSION
        if (gate.value == LocationGateState.OK && !started.value) {
            started.value = true
            vm.startChecks()
        }
    }
    // The result map is ignored and startIfGranted rechecks the real permission state. A denial
    // therefore sets NO_PERMISSION and shows the dialog.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { startIfGranted() }

    LaunchedEffect(Unit) {
        vm.onScreenOpen()
        // With permission already granted, the system prompt is skipped and the checks start
        // straight away.
        if (hasLocationPermission(context)) startIfGranted() else permissionLauncher.launch(SPLASH_PERMISSIONS)
    }
    LaunchedEffect(Unit) {
        // Collected for as long as the splash is composed; each event goes to InstallUriCollector
        // along with the Activity and pendingApkUri.
        vm.installEvent.collect(InstallUriCollector(activity, pendingApkUri))
    }
    // Back from the system settings with the permission granted starts the checks.
    DisposableEffect(lifecycleOwner) {
        // Resumes matter only while the gate is NO_PERMISSION; once it is OK they do nothing.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && gate.value == LocationGateState.NO_PERMISSION) startIfGranted()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's DisposableEffectResult for this owner and observer.
        SplashLifecycleObserverDisposable(lifecycleOwner, observer)
    }

    LaunchedEffect(state) {
        // A start route opened over the fading splash wins over the splash's own answer.
        if (navController.currentDestination?.route != "splash") return@LaunchedEffect
        // Example: GoQrCode maps to qrcode and the splash entry is popped. NoInternet,
        // UpdateAvailable and other unlisted states return early and are drawn below instead.
        val route = when (state) {
            SplashState.SuccessLogin -> "login"
            SplashState.GoFaceDriver -> "face_driver"
            SplashState.GoPendingApproval -> "pending_approval"
            SplashState.GoQrCode -> "qrcode"
            SplashState.NotTablet -> {
                // The toast is shown before navigating, using the same string the no_tablet screen
                // displays.
                showToast(context, context.getString(R.string.tablet_only_toast))
                "no_tablet"
            }
            else -> return@LaunchedEffect
        }
        navController.navigate(route) {
            launchSingleTop = true
            // The inclusive pop removes splash, so back from the target route never returns here.
            popUpTo("splash") { inclusive = true }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(0.5f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(200.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(16.dp))
            when (val s = state) {
                SplashState.NoInternet -> {
                    Image(
                        painter = painterResource(R.drawable.no_internet),
                        contentDescription = null,
                        modifier = Modifier.size(96.dp)
                    )
                    SplashTitle(stringResource(R.string.no_internet_title))
                    SplashText(stringResource(R.string.no_internet_message))
                    // Retry calls startChecks directly, outside the started guard in
                    // startIfGranted.
                    SplashButton(onClick = { vm.startChecks() }) {
                        SingletonLabel(`ComposableSingletons$SplashScreenKt`.lambda_4)
                    }
                }
                is SplashState.UpdateAvailable -> {
                    SplashTitle(stringResource(R.string.update_available_title))
                    SplashText(stringResource(R.string.version_label, s.info.version))
                    SplashText(stringResource(R.string.size_label, Formatter.formatFileSize(context, s.info.fileSize)))
                    SplashButton(onClick = { vm.downloadLatest(context) }) {
                        Text(stringResource(R.string.update_now), fontFamily = poppins)
                    }
                }
                is SplashState.Downloading -> {
                    // progress is treated as a percentage: 45 draws the bar at 0.45 and also fills
                    // the title and the percent line.
                    SplashTitle(stringResource(R.string.downloading_update_progress, s.progress))
                    LinearProgressIndicator(
                        progress = { s.progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.app_color)
                    )
                    SplashText(stringResource(R.string.progress_percent, s.progress))
                    SplashText(stringResource(R.string.downloaded_label) + " " + Formatter.formatFileSize(context, s.downloadedBytes))
                    SplashText(stringResource(R.string.total_label) + " " + Formatter.formatFileSize(context, s.totalBytes))
                    SplashText(stringResource(R.string.remaining_label) + " " + Formatter.formatFileSize(context, s.remainingBytes))
                    // etaSeconds splits into minutes and seconds, so 125 gives 2 and 5. A null
                    // estimate shows the unknown text instead.
                    val eta = s.etaSeconds?.let { stringResource(R.string.eta_minutes_seconds, it / 60, it % 60) }
                        ?: stringResource(R.string.eta_unknown)
                    SplashText(stringResource(R.string.remaining_eta, eta))
                }
                SplashState.InstallReady -> {
                    SplashTitle(stringResource(R.string.update_downloaded_title))
                    SplashButton(onClick = { vm.installIfReady(context) }) {
                        Text(stringResource(R.string.install_now), fontFamily = poppins)
                    }
                }
                is SplashState.Error -> {
                    SplashTitle(stringResource(R.string.download_failed))
                    SplashText(s.message)
                    // A failed download retries the download itself, not the earlier checks.
                    SplashButton(onClick = { vm.downloadLatest(context) }) {
                        Text(stringResource(R.string.download_again), fontFamily = poppins)
                    }
                }
                // onDismissRequest does nothing, so outside taps and back do not close the dialog.
                // Only the confirm button runs startChecks again.
                SplashState.NoAds -> AlertDialog(
                    onDismissRequest = { },
                    title = { SingletonContent(`ComposableSingletons$SplashScreenKt`.lambda_2) },
                    text = { SingletonContent(`ComposableSingletons$SplashScreenKt`.lambda_3) },
                    confirmButton = {
                        TextButton(onClick = { vm.startChecks() }) {
                            SingletonLabel(`ComposableSingletons$SplashScreenKt`.lambda_4)
                        }
                    },
                    containerColor = Color.White
                )
                else -> if (gate.value != LocationGateState.NO_PERMISSION) {
                    CircularProgressIndicator(color = colorResource(R.color.app_color))
                }
            }
        }
    }

    // Without the location permission the checks can't run: OK asks again.
    if (gate.value == LocationGateState.NO_PERMISSION) {
        // Drawn outside the Box, so it appears over whatever the state branch shows; like the
        // NoAds dialog, it ignores dismiss requests.
        AlertDialog(
            onDismissRequest = { },
            title = { SingletonContent(`ComposableSingletons$SplashScreenKt`.lambda_2) },
            confirmButton = {
                TextButton(onClick = { permissionLauncher.launch(SPLASH_PERMISSIONS) }) {
                    SingletonLabel(`ComposableSingletons$SplashScreenKt`.lambda_1)
                }
            },
            containerColor = Color.White
        )
    }
}

/**
 * Shared headline style for every splash state: 22 sp semibold black text, centred over the full
 * width.
 */
@Composable
private fun SplashTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = Color.Black,
        fontSize = 22.sp,
        fontFamily = poppins,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
}

/**
 * Body text under the headline: 16 sp gray text in regular weight, centred.
 */
@Composable
private fun SplashText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = Color.Gray,
        fontSize = 16.sp,
        fontFamily = poppins,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun SplashButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Every splash button gets its own 16 dp gap above it, so callers add no spacer.
    Spacer(Modifier.height(16.dp))
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.app_color)),
        content = content
    )
}
