/*
 * Runs the splash-screen startup checks and the in-app update download, and publishes each outcome
 * as a SplashState on state. startChecks runs its gates in a fixed order: network, screen size, a
 * valid location, the server version, the stored token, and finally the driver face status. Each
 * failing gate sets one terminal state and stops. checkAndMaybeUpdate stores latestUpdateInfo,
 * which the UI-triggered downloadLatest and installIfReady later read. The downloaded APK is
 * cached in downloadedApkFile, and its install URI is emitted on installEvent.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.content.Context
import android.location.Location
import android.net.Uri
import android.os.SystemClock
import android.util.Log

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixveria.ixveria.Firebase.analytics.AnalyticsTracker
import com.ixveria.ixveria.data.network.AuthInterceptor
import com.ixveria.ixveria.data.repository.NetworkRepository
import com.ixveria.ixveria.util.AppPreferences
import com.ixveria.ixveria.util.isInternetAvailable
import com.ixveria.ixveria.util.isTablet7InchOrMore

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

import okhttp3.OkHttpClient
import okhttp3.Request

class SplashViewModel(
    private val repository: NetworkRepository,
    private val appPreferences: AppPreferences,
    private val authInterceptor: AuthInterceptor,
    private val downloadClient: OkHttpClient,
    private val locationViewModel: LocationViewModel,
    private val analytics: AnalyticsTracker,
    private val context: Context
) : ViewModel() {

    /**
     * Starts as Idle, and each step overwrites it, so collectors only ever see the latest outcome
     * of the check sequence or the download.
     */
    private val _state = MutableStateFlow<SplashState>(SplashState.Idle)
    val state: StateFlow<SplashState> = _state

    // One-shot install intent (no replay)
    private val _installEvent = MutableSharedFlow<Uri>(extraBufferCapacity = 1)
    val installEvent: SharedFlow<Uri> = _installEvent

    /**
     * Set only when checkAndMaybeUpdate finds a newer version with an http(s) URL; downloadLatest
     * publishes Error and stops while it is null.
     */
    private var latestUpdateInfo: UpdateInfo? = null
    /**
     * Filled in lazily by installIfReady from latestUpdateInfo, so it can point at a file that
     * does not exist yet.
     */
    private var downloadedApkFile: File? = null
    /**
     * Keeps a second downloadLatest call from starting a parallel write to the same file; it is
     * read and set on the launching coroutine before the IO switch.
     */
    private var isDownloading = false

    // ✅ throttle progress analytics
    private var lastDlProgressEventMs = 0L
    /**
     * Progress analytics fire at most once per this many wall-clock milliseconds; the timestamp
     * above is shared across downloads.
     */
    private val DL_PROGRESS_EVENT_EVERY_MS = 2_000L

    fun onScreenOpen() {
        analytics.event(
            "screen_view",
            mapOf("screen_name" to "splash_screen", "screen_class" to "SplashScreen")
        )
    }

    /**
     * A gate that fails publishes NoInternet, NotTablet, NoAds, UpdateAvailable, SuccessLogin or a
     * driver-status state and returns, so later checks never run.
     */
    fun startChecks() {
        viewModelScope.launch {
            analytics.event("splash_checks_start")

            // Must come before the token, userId and email reads below.
            appPreferences.init()

            if (!isInternetAvailable(context)) {
                analytics.event("splash_no_internet")
                _state.value = SplashState.NoInternet
                return@launch
            }

            if (!isTablet7InchOrMore(context)) {
                analytics.event("splash_not_tablet")
                _state.value = SplashState.NotTablet
                return@launch
            }

            // ✅ 0) START LOCATION
            analytics.event("splash_location_start")
            // Location is started before waiting on it; awaitValidLocation then suspends up to 10
            // seconds for a fix that passes isValidLocation.
            locationViewModel.start()

            val loc = awaitValidLocation(timeoutMs = 10_000)

            if (loc == null) {
                analytics.event("splash_location_timeout", mapOf("timeoutMs" to 10_000L))
                _state.value = SplashState.NoAds
                return@launch
            } else {
                analytics.event(
                    "splash_location_ok",
                    mapOf(
                        "lat" to loc.latitude,
                        "lon" to loc.longitude,
                        "acc" to (if (loc.hasAccuracy()) loc.accuracy else -1f),
                        "hasSpeed" to loc.hasSpeed(),
                        "speedMps" to (if (loc.hasSpeed()) loc.speed else -1f)
                    )
                )
            }

            // 1) order: check update first
            analytics.event("splash_version_check_start")
            // Only true once UpdateAvailable has been published; every failure returns false, so a
            // broken version check never blocks login.
            val shouldStop = checkAndMaybeUpdate(context)
            analytics.event("splash_version_check_done", mapOf("shouldStop" to shouldStop))
            if (shouldStop) return@launch

            // 2) ads check: stop without a usable location
            analytics.event("splash_ads_check_start")
            try {
                // Re-reads the current value rather than the fix awaited above, because location
                // keeps updating and may have changed meanwhile.
                val loc = locationViewModel.location.value
                if (loc == null) {
                    analytics.event("splash_ads_check_skip", mapOf("reason" to "no_location"))
                    _state.value = SplashState.NoAds
                    return@launch
                }

                if (loc.latitude == 0.0 && loc.longitude == 0.0) {
                    analytics.event("splash_ads_check_skip", mapOf("reason" to "zero_latlon"))
                    _state.value = SplashState.NoAds
                    return@launch
                }

            } catch (e: Exception) {
                analytics.event("splash_ads_check_error", mapOf("message" to (e.message ?: "")))
                _state.value = SplashState.NoAds
                return@launch
            }

            analytics.event("splash_token_check_start")

            // A blank token sends the user straight to SuccessLogin without any network call.
            val savedToken = appPreferences.getString("token", "")
            if (savedToken.isBlank()) {
                analytics.event("splash_token_missing")
                _state.value = SplashState.SuccessLogin
                return@launch
            }

            try {
                val result = withContext(Dispatchers.IO) {
                    repository.checkTokenValidation(savedToken)
                }

                // A null result and isValid false or null are treated alike: the token and its
                // expiry are cleared.
                if (result?.isValid == true) {
                    analytics.event("splash_token_valid")
                    decideNextScreenByDriverFaceStatus()
                } else {
                    analytics.event("splash_token_invalid")
                    appPreferences.putString("token", "")
                    appPreferences.putString("token_expire", "")
                    _state.value = SplashState.SuccessLogin
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: java.io.IOException) {
                // A network error or timeout says nothing of the token: it stays, and the check can
                // be retried.
                analytics.event("splash_token_check_error", mapOf("message" to (e.message ?: "")))
                _state.value = SplashState.NoInternet
            } catch (e: Exception) {
                analytics.event("splash_token_check_error", mapOf("message" to (e.message ?: "")))
                appPreferences.putString("token", "")
                appPreferences.putString("token_expire", "")
                _state.value = SplashState.SuccessLogin
            }
        }
    }

    /**
     * Routes by the server's face status: no upload goes to GoFaceDriver, an upload that is not
     * approved goes to GoPendingApproval, and an approved upload stores driver_enrolled and goes
     * to GoQrCode. A null body counts as hasUpload false and so lands on GoFaceDriver.
     */
    private suspend fun decideNextScreenByDriverFaceStatus() {
        val userId = appPreferences.getInt("userId", 0)
        val email = appPreferences.getString("email", "") ?: ""

        analytics.event(
            "splash_driver_face_status_start",
            mapOf("userIdOk" to (userId != 0), "emailOk" to email.isNotBlank())
        )

        // 0 is the read default, so a userId that was never stored fails this check just like a
        // blank email.
        if (userId == 0 || email.isBlank()) {
            analytics.event("splash_driver_face_status_missing_data")
            _state.value = SplashState.SuccessLogin
            return
        }

        try {
            val res = withContext(Dispatchers.IO) {
                repository.getDriverFaceStatus(userId, email)
            }

            if (res.isSuccessful) {
                val body = res.body()
                val hasUpload = body?.hasUpload == true
                val approved = body?.approved == true

                analytics.event(
                    "splash_driver_face_status_ok",
                    mapOf("hasUpload" to hasUpload, "approved" to approved)
                )

                _state.value = when {
                    !hasUpload -> SplashState.GoFaceDriver
                    hasUpload && !approved -> SplashState.GoPendingApproval
                    else -> {
                        appPreferences.putBoolean("driver_enrolled", true)
                        SplashState.GoQrCode
                    }
                }

            } else {
                // HTTP errors and exceptions both fall back to GoFaceDriver rather than to login.
                analytics.event("splash_driver_face_status_http_failed", mapOf("code" to res.code()))
                _state.value = SplashState.GoFaceDriver
            }
        } catch (e: Exception) {
            analytics.event("splash_driver_face_status_error", mapOf("message" to (e.message ?: "")))
            _state.value = SplashState.GoFaceDriver
        }
    }

    /**
     * Meant to run after UpdateAvailable was published. It reuses a complete file if one is
     * present, otherwise streams the APK into the app's external files dir with throttled
     * progress, then hands off to installIfReady.
     */
    fun downloadLatest(context: Context) {
        viewModelScope.launch {
            val info = latestUpdateInfo
            if (info == null) {
                analytics.event("update_download_start_failed", mapOf("reason" to "no_update_info"))
                _state.value = SplashState.Error("No update info found")
                return@launch
            }

            analytics.event(
                "update_download_request",
                mapOf(
                    "version" to info.version,
                    "fileSize" to info.fileSize,
                    "hasUrl" to info.filePath.isNotBlank()
                )
            )

            // if already ready -> install
            if (installIfReady(context)) {
                analytics.event("update_install_ready_skip_download")
                return@launch
            }

            if (isDownloading) {
                analytics.event("update_download_skip", mapOf("reason" to "already_downloading"))
                return@launch
            }
            isDownloading = true

            try {
                val fileUrl = info.filePath
                val safeName = apkFileName(info)
                val apkFile = File(context.getExternalFilesDir(null), safeName)

                // if partial file smaller than expected => delete and restart
                if (apkFile.exists() && info.fileSize > 0 && apkFile.length() < info.fileSize) {
                    analytics.event(
                        "update_download_delete_partial",
                        mapOf("existingBytes" to apkFile.length(), "expectedBytes" to info.fileSize)
                    )
                    apkFile.delete()
                }

                val request = Request.Builder().url(fileUrl).get().build()

                analytics.event("update_download_start", mapOf("fileName" to safeName, "expectedBytes" to info.fileSize))

                // ✅ initial state before response (UI sees immediately)
                _state.value = SplashState.Downloading(
                    progress = 0,
                    downloadedBytes = 0L,
                    totalBytes = info.fileSize.coerceAtLeast(0L),
                    remainingBytes = info.fileSize.coerceAtLeast(0L),
                    etaSeconds = null
                )

                withContext(Dispatchers.IO) {
                    downloadClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")

                        val body = response.body ?: throw IllegalStateException("Empty body")

                        val expected = info.fileSize
                        // contentLength is -1 when the server sends no length, so the size from
                        // the version check is used instead; if both are 0 or less, percent stays
                        // at 0.
                        val contentLen = body.contentLength().takeIf { it > 0 } ?: expected

                        val startMs = SystemClock.elapsedRealtime()
                        var lastUiMs = 0L

                        body.byteStream().use { input ->
                            FileOutputStream(apkFile).use { output ->
                                val buffer = ByteArray(32 * 1024)
                                var downloaded = 0L
                                var read: Int


                                while (input.read(buffer).also { read = it } != -1) {
                                    output.write(buffer, 0, read)
                                    downloaded += read.toLong()

                                    val now = SystemClock.elapsedRealtime()
                                    // The UI updates at most every 300 ms. The chunk is already
                                    // written before this check, so skipping it only skips the
                                    // state update, never data.
                                    if (now - lastUiMs < 300L) continue
                                    lastUiMs = now

                                    // With 5,000,000 of 20,000,000 bytes downloaded, this gives
                                    // (5,000,000 × 100) / 20,000,000 = 25.
                                    val percent = if (contentLen > 0) ((downloaded * 100L) / contentLen).toInt().coerceIn(0, 100) else 0

                                    val elapsedSec = (now - startMs) / 1000.0
                                    // Elapsed time is floored at 1 ms to avoid dividing by zero.
                                    // For example, 5,000,000 bytes in 10 s gives 500,000 B/s, and
                                    // 15,000,000 remaining bytes give an ETA of 30 s; below 1
                                    // KiB/s the ETA stays null.
                                    val speed = downloaded / elapsedSec.coerceAtLeast(0.001)
                                    val remaining = (contentLen - downloaded).coerceAtLeast(0L)
                                    val eta = if (speed > 1024.0) (remaining / speed).toLong() else null

                                    // This is set from the IO thread; MutableStateFlow.value may
                                    // be written from any thread.
                                    _state.value = SplashState.Downloading(
                                        progress = percent,
                                        downloadedBytes = downloaded,
                                        totalBytes = contentLen.coerceAtLeast(0L),
                                        remainingBytes = remaining,
                                        etaSeconds = eta
                                    )

                                    val nowMs = System.currentTimeMillis()
                                    // This throttle uses System.currentTimeMillis and the shared
                                    // field, unlike the per-download elapsedRealtime throttle used
                                    // for the UI.
                                    if (nowMs - lastDlProgressEventMs >= DL_PROGRESS_EVENT_EVERY_MS) {
                                        lastDlProgressEventMs = nowMs
                                        analytics.event(
                                            "update_download_progress",
                                            mapOf(
                                                "progress" to percent,
                                                "downloadedBytes" to downloaded,
                                                "totalBytes" to contentLen.coerceAtLeast(0L),
                                                "remainingBytes" to remaining,
                                                "etaSeconds" to (eta ?: -1L)
                                            )
                                        )

                                    }
                                }

                                output.flush()
                            }
                        }
                    }
                }

                // installIfReady re-checks the file size before it publishes InstallReady.
                downloadedApkFile = apkFile
                analytics.event("update_download_success", mapOf("bytes" to apkFile.length(), "expectedBytes" to info.fileSize, "fileName" to apkFile.name))
                val ready = installIfReady(context)
                analytics.event(
                    "update_install_if_ready_after_download",
                    mapOf("ready" to ready)
                )

            } catch (e: Exception) {
                Log.e("DL", "Download failed", e)
                analytics.event("update_download_failed", mapOf("message" to (e.message ?: "")))
                _state.value = SplashState.Error(e.message ?: "Download failed")
            } finally {
                // This runs on success, failure and cancellation, so a failed download can be
                // retried.
                isDownloading = false
            }
        }
    }

    /**
     * Publishes Checking first. On any failure it returns false and leaves Checking in place until
     * a later step in startChecks overwrites it.
     */
    private suspend fun checkAndMaybeUpdate(context: Context): Boolean {
        return try {
            _state.value = SplashState.Checking

            val response = withContext(Dispatchers.IO) {
                repository.getLatestVersion()
            }

            if (!response.isSuccessful) {
                analytics.event("update_check_http_failed", mapOf("code" to response.code()))
                return false
            }

            val body = response.body()
            if (body == null) {
                analytics.event("update_check_failed", mapOf("reason" to "empty_body"))
                return false
            }

            val updateData = body.data
            if (updateData == null) {
                analytics.event("update_check_failed", mapOf("reason" to "empty_data"))
                return false
            }

            // Null fields become empty strings, so a missing version or URL simply counts as no
            // update.
            val serverVersion = updateData.version?.trim().orEmpty()
            val fileUrl = updateData.filePath?.trim().orEmpty()
            val serverSize = updateData.fileSize

            // versionName may be null, and it then compares as the empty string, whose parts all
            // read as 0.
            val local = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName

            val localVersion = local?.trim().orEmpty()

            Log.e(
                "UPDATE",
                "server=$serverVersion local=$localVersion url=$fileUrl size=$serverSize"
            )

            analytics.event(
                "update_check_result",
                mapOf(
                    "serverVersion" to serverVersion,
                    "localVersion" to localVersion,
                    "fileSize" to serverSize,
                    "urlOk" to fileUrl.startsWith("http")
                )
            )

            val isNewerOnServer =
                serverVersion.isNotBlank() && isServerNewer(serverVersion, localVersion)

            // startsWith("http") also accepts https URLs.
            val urlOk = fileUrl.startsWith("http")

            if (isNewerOnServer && urlOk) {
                val info = UpdateInfo(
                    appName = updateData.appName ?: "",
                    version = serverVersion,
                    fileSize = serverSize,
                    filePath = fileUrl,
                    originalFileName = updateData.originalFileName,
                    uploadDate = updateData.uploadDate
                )
                // Kept for downloadLatest and installIfReady, which run later on user action.
                latestUpdateInfo = info

                analytics.event(
                    "update_available",
                    mapOf(
                        "version" to serverVersion,
                        "fileSize" to serverSize,
                        "hasFileName" to !info.originalFileName.isNullOrBlank()
                    )
                )

                _state.value = SplashState.UpdateAvailable(info)
                true
            } else {
                analytics.event("update_not_available", mapOf("isNewer" to isNewerOnServer, "urlOk" to urlOk))
                _state.value = SplashState.NoUpdate
                false
            }

        } catch (e: Exception) {
            Log.e("UPDATE", "check failed", e)
            analytics.event("update_check_error", mapOf("message" to (e.message ?: "")))
            false
        }
    }


    /**
     * Compares dot-separated parts numerically from the left, reading missing or non-numeric parts
     * as 0. For example, "1.10" against "1.9.5" returns true at the second part, since 10 > 9.
     * "2.0" against "2" is equal and returns false, and "1.2-beta" reads its second part as 0.
     */
    fun isServerNewer(server: String, local: String): Boolean {
        val s = server.split(".")
        val l = local.split(".")
        val max = maxOf(s.size, l.size)
        for (i in 0 until max) {
            val sv = s.getOrNull(i)?.toIntOrNull() ?: 0
            val lv = l.getOrNull(i)?.toIntOrNull() ?: 0
            if (sv != lv) return sv > lv
        }
        return false
    }

    /**
     * Rejects the exact 0,0 point and out-of-range coordinates; a NaN coordinate is never in a
     * range, so it is rejected too.
     */
    private fun isValidLocation(loc: Location): Boolean {
        val lat = loc.latitude
        val lon = loc.longitude

        // ❌ null island
        if (lat == 0.0 && lon == 0.0) return false

        // ✅ ranges
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return false

        return true
    }

    /**
     * File(it).name keeps only the last path segment, so "dir/app.apk" becomes "app.apk"; a blank
     * name, ".", ".." or a null name fall back to latest.apk.
     */
    private fun apkFileName(info: UpdateInfo): String {
        val name = info.originalFileName?.let { File(it).name }
        return name?.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "latest.apk"
    }

    /**
     * first suspends until a non-null location passes isValidLocation and then stops collecting;
     * withTimeoutOrNull returns null if that takes longer than timeoutMs.
     */
    private suspend fun awaitValidLocation(timeoutMs: Long = 10_000): Location? {
        return withTimeoutOrNull(timeoutMs) {
            locationViewModel.location
                .filterNotNull()
                .first { isValidLocation(it) }
        }
    }

    /**
     * Called both before and after a download. It resolves the APK path and needs the file to
     * exist, to reach the expected size when that is known, and to be at least 1 KiB. It then
     * emits a FileProvider content URI, publishes InstallReady and returns true; otherwise it
     * returns false without changing state.
     */
    fun installIfReady(context: Context): Boolean {
        val apk = downloadedApkFile ?: run {
            val info = latestUpdateInfo ?: return false
            val safeName = apkFileName(info)
            File(context.getExternalFilesDir(null), safeName).also { downloadedApkFile = it }
        }

        // With no update info or an unknown size, expected is 0, and only the 1 KiB minimum
        // applies.
        val expected = latestUpdateInfo?.fileSize ?: 0L
        if (!apk.exists()) return false
        if (expected > 0 && apk.length() < expected) return false
        if (apk.length() < 1024L) return false

        analytics.event(
            "update_install_ready",
            mapOf("fileName" to apk.name, "bytes" to apk.length(), "expectedBytes" to expected)
        )

        // getUriForFile throws unless a FileProvider with this authority is declared and its paths
        // cover the app's external files dir.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            apk
        )

        // The tryEmit result is not checked, so a URI with no active collector is lost while
        // InstallReady is still published.
        _installEvent.tryEmit(uri)
        analytics.event("update_install_intent_emitted")
        _state.value = SplashState.InstallReady
        return true
    }
}
