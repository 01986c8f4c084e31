/*
 * Loads the city list, checks an open/close flag for the stored user, and downloads ad media for a
 * chosen city or the device location into local files recorded in the ad repositories. A
 * preparation begins in onCitySelected or downloadAdsByLocation, fetches the ad list, sums the
 * content lengths, downloads every ad through downloadAllAds and downloadAd, and then finishes as
 * Ready or Error and refreshes hasLocalAds. Progress and results are published through StateFlows.
 * The prepareJob field is shared by both preparation paths, so a newer request cancels the one
 * still running. The remaining methods only send analytics events.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.content.Context
import android.location.Geocoder
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixveria.ixveria.Firebase.analytics.AnalyticsTracker
import com.ixveria.ixveria.data.local.entity.AdAssetsEntity
import com.ixveria.ixveria.data.model.AdItem
import com.ixveria.ixveria.data.model.City
import com.ixveria.ixveria.data.network.downloader.AdFiles
import com.ixveria.ixveria.data.network.downloader.AdsDownloader
import com.ixveria.ixveria.data.network.downloader.DownloadLimiter
import com.ixveria.ixveria.data.repository.AdAssetsRepository
import com.ixveria.ixveria.data.repository.AdVideoStateRepository
import com.ixveria.ixveria.data.repository.NetworkRepository
import com.ixveria.ixveria.util.AppPreferences
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

/**
 * Members marked internal can be reached from the same module, including from downloadAllAds and
 * totalContentLength, which are handed this instance as an argument.
 */
class QrViewModel(
    private val repository: NetworkRepository,
    private val appPreferences: AppPreferences,
    internal val adVideoStateRepository: AdVideoStateRepository,
    internal val adAssetsRepository: AdAssetsRepository,
    internal val downloader: AdsDownloader,
    private val analytics: AnalyticsTracker,
    private val locationViewModel: LocationViewModel,
    internal val appContext: Context

) : ViewModel() {

    /**
     * Stays Nothing until checkOpenClose runs; after that it moves to Loading, then to Success or
     * Error.
     */
    private val _sessionState = MutableStateFlow<SignInState>(SignInState.Nothing)
    val sessionState: StateFlow<SignInState> = _sessionState.asStateFlow()
    /**
     * Null means no answer yet, and it is also null when a successful response has no body or
     * model.
     */
    private val _checkState = MutableStateFlow<Boolean?>(null)
    val checkState: StateFlow<Boolean?> = _checkState.asStateFlow()
    private val _getCities = MutableStateFlow<List<City>>(emptyList())
    val getCities: StateFlow<List<City>> = _getCities.asStateFlow()
    /**
     * Idle until the first preparation. Being internal, downloadAllAds can also write Error here
     * during a run.
     */
    internal val _adsPrepState = MutableStateFlow<AdsPrepState>(AdsPrepState.Idle)
    val adsPrepState: StateFlow<AdsPrepState> = _adsPrepState.asStateFlow()
    private val _selectedCity = MutableStateFlow<String?>(null)
    val selectedCity: StateFlow<String?> = _selectedCity.asStateFlow()

    private val _city = MutableStateFlow<String?>(null)
    val city: StateFlow<String?> = _city.asStateFlow()
    /**
     * Running byte total for the current preparation, published from the shared AtomicLong and
     * reset to 0 when each preparation starts.
     */
    internal val _downloadedBytes = MutableStateFlow(0L)
    val downloadedBytes: StateFlow<Long> = _downloadedBytes.asStateFlow()
    private val _hasLocalAds: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val hasLocalAds: StateFlow<Boolean> = _hasLocalAds.asStateFlow()

    /**
     * Sum reported by totalContentLength for the current URL set; it stays 0 until that sum is
     * computed.
     */
    private val _totalBytes = MutableStateFlow(0L)
    val totalBytes: StateFlow<Long> = _totalBytes.asStateFlow()

    /**
     * Each new preparation cancels this job before it launches a replacement.
     */
    private var prepareJob: Job? = null

    /**
     * The city fetch and the weekly cleanup are launched as independent coroutines, so neither
     * waits for the other.
     */
    init {
        getCities()
        viewModelScope.launch {
            cleanDatabaseIfNeeded(appContext)
        }
    }
    /**
     * A failing count is treated as 0, so an error reports that there are no local ads.
     */
    fun refreshHasLocalAds() {
        viewModelScope.launch {
            val count = try { adAssetsRepository.count() } catch (_: Exception) { 0 }
            _hasLocalAds.value = count > 0
        }
    }
    /**
     * Input is trimmed first, so "  Baku " is stored under the "city" preference and prepared as
     * "Baku". Blank input leaves everything unchanged.
     */
    fun onCitySelected(cityName: String) {
        val clean = cityName.trim()
        if (clean.isBlank()) return
        _selectedCity.value = clean
        appPreferences.putString("city", clean)

        prepareAdsForCity(clean)
    }


    /**
     * When userId or guid are missing, the stored defaults are sent. A non-success HTTP status
     * becomes Error with the response message, and checkState keeps its earlier value.
     */
    fun checkOpenClose() {

        viewModelScope.launch {
            _sessionState.value = SignInState.Loading
            val id = appPreferences.getInt("userId", 0)
            val guid = appPreferences.getString("guid", "")
            try {
                val response = repository.checkOpenClose(id, guid)
                if (response.isSuccessful){
                    val serverResponse = response.body()
                    _checkState.value = serverResponse?.model
                    _sessionState.value = SignInState.Success
                }else{
                    _sessionState.value = SignInState.Error(response.message())
                }

            } catch (e: Exception){
                _sessionState.value = SignInState.Error(e.message ?: "Error")
            }
        }
    }
    /**
     * Failures are only logged, so getCities keeps its previous list. A successful response
     * without a body sets an empty list.
     */
    fun getCities() {

        viewModelScope.launch {
            try {
                val response = repository.getCities()
                if (response.isSuccessful) {
                    val serverResponse = response.body()
                    _getCities.value = serverResponse?.model ?: emptyList()
                } else {
                    Log.e(
                        "Cities",
                        "HTTP ${response.code()} - ${response.errorBody()?.string()}"
                    )
                }
            } catch (e: Exception) {
                Log.e("Cities", "Exception: ${e.message}", e)
            }
        }
    }

    /**
     * The response status is not checked here. A response with no body yields no ads and ends as
     * Ready.
     */
    fun prepareAdsForCity(cityName: String) {
        prepareJob?.cancel()
        prepareJob = viewModelScope.launch {
            try {
                _adsPrepState.value = AdsPrepState.Downloading
                _downloadedBytes.value = 0L
                _totalBytes.value = 0L

                val res = repository.getAd(cityName)
                val serverResponse = res.body()
                val allAds = serverResponse?.ads ?: emptyList()
                // Only ads passing isValidAdvertise are kept. If none remain, the run ends as
                // Ready without measuring or downloading anything.
                val ads = allAds.filter { it.isValidAdvertise }
                if (ads.isEmpty()) {
                    _adsPrepState.value = AdsPrepState.Ready
                    refreshHasLocalAds()
                    return@launch
                }

                // Each ad gives up to three URLs, skipping null or blank ones. For example, one ad
                // with a video and a photo plus one ad with only a QR image gives 3 URLs.
                val urls = ads.flatMap { ad ->
                    listOfNotNull(
                        ad.video?.takeIf { it.isNotBlank() },
                        ad.photo?.takeIf { it.isNotBlank() },
                        ad.qrImage?.takeIf { it.isNotBlank() }
                    )
                }

                // coroutineScope waits for all child work started inside it, so totalBytes is set
                // only once the full sum is known.
                val total = coroutineScope { totalContentLength(urls, this@QrViewModel) }
                _totalBytes.value = total

                // One limiter and one byte counter are shared by every ad in this run, so each
                // progress callback adds to a single total.
                val limiter = DownloadLimiter(4)
                val totalDone = AtomicLong(0L)

                coroutineScope {
                    downloadAllAds(ads, this@QrViewModel, limiter, totalDone)
                }

                // downloadAllAds sets Error on a failed ad; that is kept rather than replaced.
                if (_adsPrepState.value !is AdsPrepState.Error) _adsPrepState.value = AdsPrepState.Ready
                refreshHasLocalAds()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // hasLocalAds is still refreshed, so assets stored by earlier runs are reported
                // even after a failure.
                _adsPrepState.value = AdsPrepState.Error(e.message ?: "Prepare ads error")
                refreshHasLocalAds()
            }
        }
    }

    /**
     * The coroutine suspends until the first non-null location arrives. The geocoded city is
     * published before preparation starts for the same coordinates.
     */
    fun downloadAdsByLocation() {
        locationViewModel.start()

        viewModelScope.launch {

            val location = locationViewModel.location
                .filterNotNull()
                .first() // ✅ Ye suspend function hai
            _city.value = getCityFromLatLng(appContext,location.latitude, location.longitude)
            Log.d("CITY_TEST","City Value: ${_city.value}")
            prepareAdsForLocation(
                latitude = location.latitude,
                longitude = location.longitude
            )
        }
    }

    /**
     * Follows the same steps as prepareAdsForCity. The difference is that getAds returns the body
     * directly, and a null ads list is treated as empty.
     */
    fun prepareAdsForLocation(latitude: Double, longitude: Double) {
        prepareJob?.cancel()
        prepareJob = viewModelScope.launch {
            try {
                _adsPrepState.value = AdsPrepState.Downloading
                _downloadedBytes.value = 0L
                _totalBytes.value = 0L

                val response = repository.getAds(latitude, longitude)

                val allAds = response.ads ?: emptyList()
                val ads = allAds.filter { it.isValidAdvertise }

                if (ads.isEmpty()) {
                    _adsPrepState.value = AdsPrepState.Ready
                    refreshHasLocalAds()
                    return@launch
                }

                val urls = ads.flatMap { ad ->
                    listOfNotNull(
                        ad.video?.takeIf { it.isNotBlank() },
                        ad.photo?.takeIf { it.isNotBlank() },
                        ad.qrImage?.takeIf { it.isNotBlank() }
                    )
                }

                val total = coroutineScope { totalContentLength(urls, this@QrViewModel) }
                _totalBytes.value = total

                val limiter = DownloadLimiter(4)
                val totalDone = AtomicLong(0L)

                coroutineScope {
                    downloadAllAds(ads, this@QrViewModel, limiter, totalDone)
                }

                // downloadAllAds sets Error on a failed ad; that is kept rather than replaced.
                if (_adsPrepState.value !is AdsPrepState.Error) _adsPrepState.value = AdsPrepState.Ready
                refreshHasLocalAds()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _adsPrepState.value = AdsPrepState.Error(e.message ?: "Prepare ads error")
                refreshHasLocalAds()
            }
        }
    }



    /**
     * Returns failure instead of throwing, so the caller can decide how one bad ad affects the
     * run. On the JVM, java.util.concurrent.CancellationException is the same type as the
     * coroutine one, so coroutine cancellation is rethrown.
     */
    internal suspend fun downloadAd(
        ad: AdItem,
        limiter: DownloadLimiter,
        bytesCounter: AtomicLong
    ): Result<Unit> = try {
        val videoFile   = AdFiles.videoFile(appContext, ad.id)
        val photoFile   = AdFiles.imageFile(appContext, ad.id, AdFiles.guessExt(ad.photo))
        val qrFile      = AdFiles.qrFile(appContext, ad.id, AdFiles.guessExt(ad.qrImage))

        // Within one ad, the video, photo and QR downloads run one after another. Each progress
        // delta is added to the shared counter, and the new total is published.
        ad.video?.takeIf { it.isNotBlank() }?.let { url ->
            limiter.run { downloader.download(url, videoFile) { d -> _downloadedBytes.value = bytesCounter.addAndGet(d) } }
        }

        ad.photo?.takeIf { it.isNotBlank() }?.let { url ->
            limiter.run { downloader.download(url, photoFile) { d -> _downloadedBytes.value = bytesCounter.addAndGet(d) } }
        }

        ad.qrImage?.takeIf { it.isNotBlank() }?.let { url ->
            limiter.run { downloader.download(url, qrFile) { d -> _downloadedBytes.value = bytesCounter.addAndGet(d) } }
        }

        // A path is stored only for a file that exists and is non-empty. A file left at the same
        // path by an earlier run also counts, even when its URL is now blank.
        val videoPath   = videoFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath
        val photoPath   = photoFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath
        val qrPath      = qrFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath

        // URLs are stored even when their local path is null, so the record lists every asset
        // whether or not it was saved.
        adAssetsRepository.upsert(
            AdAssetsEntity(
                adId = ad.id,
                forBigWindow = ad.forBigWindow,
                videoUrl = ad.video,
                videoLocalPath = videoPath,
                photoUrl = ad.photo,
                photoLocalPath = photoPath,
                qrUrl = ad.qrImage,
                qrLocalPath = qrPath,
                updatedAt = System.currentTimeMillis()
            )
        )

        // Runs only after the upsert succeeds. If it fails, this ad is reported as a failure even
        // though its assets are already stored.
        adVideoStateRepository.ensureStateFor(ad)
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as a failed ad
        throw e
    } catch (e: Exception) {
        // The ad id is added to the message so the failing ad can be identified.
        Result.failure(Exception("adId=${ad.id} failed: ${e.message}", e))
    }

    /**
     * Takes the admin area of the first geocoder result and keeps the text before "(", trimmed, so
     * "North (Region)" becomes "North". No result, or any exception, gives null.
     */
    fun getCityFromLatLng(context: Context, lat: Double, lng: Double): String? {
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            val list = geocoder.getFromLocation(lat, lng, 1)

            val rawAdminArea = list?.firstOrNull()?.adminArea
            rawAdminArea?.substringBefore("(")?.trim()

        } catch (e: Exception) {
            null
        }
    }

    /**
     * Clears both repositories when more than seven days, that is 604,800,000 ms, have passed
     * since the recorded time. Since a missing time reads as 0, the first run always clears.
     */
    suspend fun cleanDatabaseIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences("db_cleanup", Context.MODE_PRIVATE)
        val lastTime = prefs.getLong("last_cleanup", 0L)
        val currentTime = System.currentTimeMillis()

        val sevenDays = 7L * 24 * 60 * 60 * 1000

        // The new time is saved only after both clears succeed. If a clear throws, the time is not
        // updated and cleanup is tried again on the next construction.
        if (currentTime - lastTime > sevenDays) {
            adVideoStateRepository.clearAll()
            adAssetsRepository.clearAll()
            prefs.edit().putLong("last_cleanup", currentTime).apply()
        }
    }

    /**
     * Runs fetchContentLength on the IO dispatcher, so the calling coroutine can stay on the main
     * thread.
     */
    suspend fun getContentLength(okHttp: OkHttpClient, url: String): Long = withContext(
        Dispatchers.IO) {
        fetchContentLength(url,okHttp)
    }

    /**
     * Sends two events: a plain one and a screen_view that carries the screen name and class.
     */
    fun onScreenOpen() {
        analytics.event("screen_qr_open")
        analytics.event(
            "screen_view",
            mapOf(
                "screen_name" to "screen_qr_open",
                "screen_class" to "QRScreen"
            )
        )
    }

    /**
     * Only records analytics. The selection itself and the download are handled by onCitySelected.
     */
    fun onCityChoose(cityName: String) {
        analytics.event(
            "city_selected",
            mapOf("city" to cityName)
        )
    }


    fun onExitDialogOpen() {
        analytics.event("exit_dialog_open")
    }

    fun onExitSuccess() {
        analytics.event("exit_success")
    }

    fun onExitWrongCode() {
        analytics.event("exit_wrong_code")
    }

    fun onExitCancel() {
        analytics.event("exit_dialog_cancel")
    }


    fun onAdsDownloadStart() {
        analytics.event("ads_download_start")
    }

    /**
     * The megabyte value is sent exactly as the caller formats it.
     */
    fun onAdsDownloadReady(downloadedMb: String) {
        analytics.event(
            "ads_download_ready",
            mapOf("downloaded_mb" to downloadedMb)
        )
    }

    fun onAdsDownloadError() {
        analytics.event("ads_download_error")
    }



    fun onQrCreated() {
        analytics.event("qr_created")
    }

    fun onNavigateToFaceDetect() {
        analytics.event(
            "navigate_to_face_detect",
            mapOf("from" to "qr_screen")
        )
    }

}
