/*
 * City selection and ad download screen that gates the path to face_detect. The driver starts a
 * download either by picking a city or by device location. The byLocation flag remembers which,
 * and it decides both the shown city name and what the retry button does. The view model's
 * adsPrepState drives the left pane through Downloading, Error and Ready. Resume events recheck
 * local ads and the server session, and a false session answer sends the driver back to login.
 * Exit is possible only through CodeExitDialog, after which the shared kiosk exit runs.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.ixveria.ixveria.Presention.viewModel.AdsPrepState
import com.ixveria.ixveria.Presention.viewModel.LocationViewModel
import com.ixveria.ixveria.Presention.viewModel.QrViewModel
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins
import com.ixveria.ixveria.util.AppPreferences
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel

/**
 * The driver picks a city (or the device location), the ads for it are downloaded, then next opens
 * the passenger gate. Exit asks for the close code saved at login.
 */
@Composable
fun QRCodeScreen(navController: NavHostController) {
    val vm: QrViewModel = koinViewModel()
    val locationVm: LocationViewModel = koinViewModel()
    val context = LocalContext.current
    // The cast throws ClassCastException outside an Activity. The Activity is only needed by the
    // exit path in the dialog.
    val activity = context as Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered, so the preferences object is built and init() runs once while the screen stays
    // composed, not on every recomposition.
    val prefs = remember { AppPreferences(context).apply { init() } }

    val cities by vm.getCities.collectAsState()
    val prep by vm.adsPrepState.collectAsState()
    val selectedCity by vm.selectedCity.collectAsState()
    val city by vm.city.collectAsState()
    // These are byte counts for the running download. The Downloading view treats a total of zero
    // or less as an unknown size.
    val downloaded by vm.downloadedBytes.collectAsState()
    val total by vm.totalBytes.collectAsState()
    val hasLocalAds by vm.hasLocalAds.collectAsState()
    val checkState by vm.checkState.collectAsState()
    val location by locationVm.location.collectAsState()

    var showExit by remember { mutableStateOf(false) }
    // True when the last download was started from the device location and false when it was
    // started from a city name. The city label and the retry button both read it.
    var byLocation by remember { mutableStateOf(false) }
    // Place name the geocoder returned for the first location fix; it stays null until the lookup
    // answers.
    var geoCity by remember { mutableStateOf<String?>(null) }

    // Both starters set byLocation first and then call onAdsDownloadStart before the request, so
    // the flag is already right when the download state starts changing.
    val startByLocation = {
        byLocation = true
        vm.onAdsDownloadStart()
        vm.downloadAdsByLocation()
    }
    val startByCity = { name: String ->
        byLocation = false
        vm.onAdsDownloadStart()
        vm.onCitySelected(name)
    }

    // Runs once per entry into the composition: the two view-model calls first, then location
    // updates start.
    LaunchedEffect(Unit) {
        vm.onScreenOpen()
        vm.onQrCreated()
        locationVm.start()
    }
    // The geocoder's name for the first position, shown until a download names its own city.
    LaunchedEffect(location != null) {
        // The key is whether a location exists, not the location itself, so the effect runs when
        // the first fix arrives and later fixes do not restart it.
        val l = location ?: return@LaunchedEffect
        // Geocoding runs on the IO dispatcher to keep the lookup off the main thread; the result
        // is written back to state afterwards.
        geoCity = withContext(Dispatchers.IO) { vm.getCityFromLatLng(context, l.latitude, l.longitude) }
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Every resume, not just the first, rechecks the stored ads and the server
                // session; the session answer comes back through checkState.
                vm.refreshHasLocalAds()
                vm.checkOpenClose()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's DisposableEffectResult for this owner and observer.
        QrLifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // A session closed on the server sends the driver back to login.
    LaunchedEffect(checkState) {
        // Only a false answer navigates; any other value keeps the driver on this screen.
        if (checkState == false) {
            navController.navigate("login") {
                launchSingleTop = true
                // Removing qrcode from the back stack keeps back from returning to this screen
                // once the session has ended.
                popUpTo("qrcode") { inclusive = true }
            }
        }
    }
    LaunchedEffect(prep) {
        when (prep) {
            // Size in megabytes of 1048576 bytes, with two decimals and a dot separator from
            // Locale.US. For example, 3670016 bytes gives 3.5, sent as "3.50". The value of
            // downloaded is read at the moment prep turns Ready.
            AdsPrepState.Ready -> vm.onAdsDownloadReady(String.format(Locale.US, "%.2f", downloaded / 1048576.0))
            is AdsPrepState.Error -> vm.onAdsDownloadError()
            else -> Unit
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Row(modifier = Modifier.fillMaxSize().padding(24.dp)) {
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = stringResource(R.string.qr_code_content_desc),
                    modifier = Modifier.size(180.dp),
                    contentScale = ContentScale.Fit
                )
                // The order depends on how the download was started. By location, it uses the
                // view-model city and then the geocoder name. By city, the picked name comes
                // first. Example: if B was picked and the view-model city is A, a city download
                // shows B and a location download shows A.
                val shownCity = if (byLocation) city ?: geoCity else selectedCity ?: city ?: geoCity
                if (!shownCity.isNullOrBlank()) {
                    QrText(stringResource(R.string.current_city, shownCity), Color.Black, 20)
                }
                Spacer(Modifier.height(16.dp))
                when (val s = prep) {
                    AdsPrepState.Downloading -> {
                        QrText(stringResource(R.string.downloading_advertising), Color.Black, 20)
                        QrText(stringResource(R.string.ads_downloading_wait), Color.Gray, 16)
                        when {
                            // A known total gives a determinate bar, and coerceIn clamps any
                            // overshoot, so 120 bytes of 100 shows a full bar. This branch also
                            // keeps the division away from a zero total.
                            total > 0 -> {
                                LinearProgressIndicator(
                                    progress = { (downloaded.toFloat() / total).coerceIn(0f, 1f) },
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                    color = colorResource(R.color.app_color)
                                )
                                QrText(
                                    stringResource(
                                        R.string.downloaded_over_total,
                                        Formatter.formatFileSize(context, downloaded),
                                        Formatter.formatFileSize(context, total)
                                    ), Color.Gray, 16
                                )
                            }
                            // The total is unknown but bytes have arrived, so only the running
                            // amount is shown.
                            downloaded > 0 -> QrText(
                                stringResource(R.string.downloading_amount, Formatter.formatFileSize(context, downloaded)),
                                Color.Gray, 16
                            )
                            else -> QrText(stringResource(R.string.calculating_size), Color.Gray, 16)
                        }
                    }
                    is AdsPrepState.Error -> {
                        QrText(stringResource(R.string.download_failed), Color.Red, 20)
                        QrText(s.message, Color.Gray, 14)
                        // Retry repeats the last kind of start. With no picked city it falls back
                        // to the location download even when byLocation is false.
                        QrButton(onClick = {
                            val again = selectedCity
                            if (byLocation || again == null) startByLocation() else startByCity(again)
                        }) {
                            Text(stringResource(R.string.download_again), color = Color.White, fontFamily = poppins, fontSize = 18.sp)
                        }
                    }
                    else -> if (s == AdsPrepState.Ready || hasLocalAds) {
                        if (s == AdsPrepState.Ready) QrText(stringResource(R.string.ads_ready), Color.Black, 20)
                        QrButton(onClick = {
                            vm.onNavigateToFaceDetect()
                            navController.navigate("face_detect") { launchSingleTop = true }
                        }) {
                            Text(stringResource(R.string.next), color = Color.White, fontFamily = poppins, fontSize = 18.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.width(24.dp))
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Tapping a city records the choice and starts its download at once; there is
                    // no separate confirm step.
                    items(cities) { item ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // nameLT is preferred over name, and the empty string is used
                                    // when both are null.
                                    val name = item.nameLT ?: item.name ?: ""
                                    // onCityChoose runs before startByCity, and startByCity in
                                    // turn calls onCitySelected, so the view model receives both
                                    // calls in that order.
                                    vm.onCityChoose(name)
                                    startByCity(name)
                                }
                                .padding(vertical = 10.dp)
                        ) {
                            CityNameText(item)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Uses the same starter as the retry path, so this button also marks the download
                // as location based.
                OutlinedButton(
                    onClick = startByLocation,
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, colorResource(R.color.app_color))
                ) {
                    SingletonLabel(`ComposableSingletons$QrScreenKt`.lambda_1)
                }
                Spacer(Modifier.height(8.dp))
                // The view model is told the dialog opened before showExit makes CodeExitDialog
                // appear.
                QrButton(onClick = {
                    vm.onExitDialogOpen()
                    showExit = true
                }) {
                    SingletonLabel(`ComposableSingletons$QrScreenKt`.lambda_2)
                }
            }
        }
    }

    // The dialog is always composed, and show decides whether it is visible. On success the view
    // model is told first, because the exit routine then finishes the task. The expected code
    // comes from the closeCode preference, and orEmpty means it is never null.
    CodeExitDialog(
        show = showExit,
        onDismiss = { showExit = false },
        onExitSuccess = {
            vm.onExitSuccess()
            exitKioskCloseUiAndDisableLauncher(activity)
        },
        onExitWrongCode = { vm.onExitWrongCode() },
        onExitCancel = { vm.onExitCancel() },
        correctCode = prefs.getString("closeCode", "").orEmpty()
    )
}

/**
 * Centred, full-width, semibold text in the screen font; the size is given as a plain Int and
 * applied in sp.
 */
@Composable
private fun QrText(text: String, color: Color, size: Int) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        fontSize = size.sp,
        fontFamily = poppins,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
}

/**
 * Full-width 60 dp button in the app colour, used for Next, retry and exit.
 */
@Composable
private fun QrButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(60.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.app_color)),
        content = content
    )
}
