/*
 * Runs an ads screen: it waits for a valid device location, then fetches the ads list and this
 * tablet's video slot quotas in parallel, and publishes them as `_uiState` and `_quotaByAdId`.
 * Every screen-facing list (`videoAds`, `bannerImages`, `smallImages`, their buckets and the QR of
 * the playing video) is derived from those two flows through `validAds`, so the UI only ever
 * changes them by replacing state. Media for each ad is downloaded in the background into local
 * files and recorded in `AdAssetsRepository`, and `assetsMap` mirrors that table. Two loops
 * refresh ads and slots every 30 seconds, while click and view reports, debug log rows and
 * analytics events are sent as separate fire-and-forget coroutines.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixveria.ixveria.Firebase.analytics.AnalyticsTracker
import com.ixveria.ixveria.data.local.entity.AdAssetsEntity
import com.ixveria.ixveria.data.model.AdClickRequest
import com.ixveria.ixveria.data.model.AdItem
import com.ixveria.ixveria.data.model.Distribution
import com.ixveria.ixveria.data.network.downloader.AdFiles
import com.ixveria.ixveria.data.network.downloader.AdsDownloader
import com.ixveria.ixveria.data.network.downloader.DownloadLimiter
import com.ixveria.ixveria.data.repository.AdAssetsRepository
import com.ixveria.ixveria.data.repository.NetworkRepository
import com.ixveria.ixveria.util.AppPreferences
import com.ixveria.ixveria.data.model.AddViewRequest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AdsViewModel(
    internal val repository: NetworkRepository,
    private val preferences: AppPreferences,
    private val locationViewModel: LocationViewModel,
    private val adAssetsRepository: AdAssetsRepository,
    internal val downloader: AdsDownloader,
    private val limiter: DownloadLimiter,
    private val analytics: AnalyticsTracker,
    private val appContext: Context,
) : ViewModel() {

    companion object {
        /**
         * Both refresh loops sleep before each call, so the first periodic ads or slots refresh
         * happens 30 seconds after construction, not immediately.
         */
        private const val ADS_REFRESH_INTERVAL_MS = 30_000L
        private const val IMAGE_IMPRESSION_TIME = 10_000L
        private const val SLOTS_REFRESH_INTERVAL_MS = 30_000L
    }

    /**
     * Only the `Success` state carries ads; `validAds` turns every other state into an empty list,
     * and `refreshAdsOnly` compares new results against this list.
     */
    internal val _uiState = MutableStateFlow<AdsUiState>(AdsUiState.Loading)
    val uiState: StateFlow<AdsUiState> = _uiState.asStateFlow()

    /**
     * Starts as true, so the UI sees a valid token until `checkToken` has finished.
     */
    private val _tokenCheck = MutableStateFlow(true)
    val tokenCheck: StateFlow<Boolean> = _tokenCheck.asStateFlow()
    // ===== Slots quota (adId -> remaining video slots) =====
    internal val _quotaByAdId = MutableStateFlow<Map<Int, Int>>(emptyMap())
    /**
     * Values are replaced wholesale by each initial load and each slot refresh, which discards any
     * local decrements made by `consumeOneVideoSlot` since the last fetch.
     */
    val quotaByAdId: StateFlow<Map<Int, Int>> = _quotaByAdId.asStateFlow()

    /**
     * Ad ids missing from the map report 0, which `videoAds` treats as having no slots left.
     */
    fun getVideoQuota(adId: Int): Int = _quotaByAdId.value[adId] ?: 0

    private fun myTabletId(): Int =
        preferences.getInt("tabletId", 0)

    /**
     * Example: entries {AdvId=5, Distribute=[{TabletId=2, AssignedSlots=3}]} and {AdvId=null} with
     * tabletId 2 give {5→3}. The null-id entry is dropped, an ad that does not list this tablet
     * maps to 0, and for repeated AdvIds `toMap` keeps the last one.
     */
    internal fun buildQuotaMap(distribution: List<Distribution>, tabletId: Int): Map<Int, Int> =
        distribution.mapNotNull { dist ->
            val adId = dist.AdvId ?: return@mapNotNull null
            val assigned = dist.Distribute.firstOrNull { it.TabletId == tabletId }?.AssignedSlots ?: 0
            adId to assigned
        }.toMap()

    /**
     * Works on a copy and then assigns it, so the StateFlow gets a new, unequal map and re-emits.
     * At 0 nothing changes, so the quota never goes negative, and reaching 0 removes the ad from
     * `videoAds`.
     */
    fun consumeOneVideoSlot(adId: Int) {
        val m = _quotaByAdId.value.toMutableMap()
        val current = m[adId] ?: 0
        if (current <= 0)
            return
        m[adId] = current - 1
        _quotaByAdId.value = m
    }

    /**
     * With no replay, a click emitted while nothing collects is not delivered later. The one-slot
     * buffer lets `tryEmit` succeed without suspending when a collector is slow.
     */
    private val _clickedAd = MutableSharedFlow<AdItem>(
        replay = 0, extraBufferCapacity = 1
    )
    val clickedAdFlow = _clickedAd.asSharedFlow()
    /**
     * Set by the player through `onNowPlayingVideoIdChanged`; it drives `currentVideoQrCode`, and
     * `refreshAdsOnly` clears it when the playing ad disappears.
     */
    private val _nowPlayingVideoId = MutableStateFlow<Int?>(null)
    val nowPlayingVideoId = _nowPlayingVideoId.asStateFlow()


    /**
     * Emits the copy held in `validAds` when one matches by id, so collectors get current data,
     * and falls back to the passed ad. Reporting the click to the server is a separate coroutine
     * and does not hold up the emit.
     */
    fun onImageClicked(ad: AdItem) {
        val realAd = validAds.value.find { it.id == ad.id } ?: ad
        // `tryEmit` returns false only when the buffer is full; in that case the suspending `emit`
        // in a new coroutine delivers the click instead.
        val ok = _clickedAd.tryEmit(realAd)

        Log.e("CLICK_VM", "emit ok=$ok id=${realAd.id} video=${realAd.video}")
        if (!ok) viewModelScope.launch {
            _clickedAd.emit(realAd)
            Log.e("CLICK_VM", "emit fallback (suspend) id=${realAd.id}")
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val loc = locationViewModel.location.value
                // A missing location becomes (0.0, 0.0), which `isValidLocation` rejects, so no
                // click is sent; any exception from the request is swallowed.
                val lat = loc?.latitude ?: 0.0
                val lng = loc?.longitude ?: 0.0

                if (!isValidLocation(lat, lng))
                    return@launch

                repository.addClick(
                    AdClickRequest(
                        advertiseId = realAd.id,
                        email = email(),
                        longitude = lng,
                        latitude = lat
                    )
                )
            } catch (e: Exception) {
            }
        }
    }


    fun onNowPlayingVideoIdChanged(id: Int?) {
        _nowPlayingVideoId.value = id
    }

    private val _assetsMap =
        MutableStateFlow<Map<Int, AdAssetsEntity>>(
            emptyMap()
        )
    val assetsMap = _assetsMap.asStateFlow()

    /**
     * Rebuilds the whole map from every stored row; if rows shared an `adId`, `associateBy` would
     * keep the last.
     */
    internal suspend fun refreshAssetsMap() {
        val all = adAssetsRepository.getAll()
        _assetsMap.value = all.associateBy { it.adId }
    }

    private fun email(): String = preferences.getString("email", "")

    /**
     * Only readable files over 200,000 bytes count as cached, so a 150 KB photo is treated as
     * missing and downloaded again on the next pass.
     */
    private fun validFile(path: String?): Boolean {
        if (path.isNullOrBlank())
            return false
        val f = File(path)
        return f.exists() && f.canRead() && f.length() > 200_000L
    }

    /**
     * The Int result is just the return value of the final `Log.e` in either branch;
     * `precacheAdsAssets` ignores it.
     */
    internal suspend fun cacheIfNeeded(ad: AdItem): Int =
        withContext(Dispatchers.IO) {
            try {
                AdFiles.ensureDirs(appContext)

                val existing = adAssetsRepository.getById(ad.id)

                // Only values starting with "http" are downloaded. Other values become null here,
                // and the entity then keeps the URL already stored.
                val videoUrl = ad.video?.takeIf { it.startsWith("http") }
                val photoUrl = ad.photo?.takeIf { it.startsWith("http") }
                val qrUrl = ad.qrImage?.takeIf { it.startsWith("http") }

                val vFile = AdFiles.videoFile(appContext, ad.id)
                // The file name's extension is guessed from the URL; a null URL still yields a
                // path, but nothing is downloaded to it.
                val pFile = AdFiles.imageFile(appContext, ad.id, AdFiles.guessExt(photoUrl))
                val qFile = AdFiles.qrFile(appContext, ad.id, AdFiles.guessExt(qrUrl))

                // VIDEO
                if (!validFile(existing?.videoLocalPath) && videoUrl != null) {
                    // The video is written to a ".tmp" sibling and moved into place only if it is
                    // over 200,000 bytes, so an undersized download never sits at the final path.
                    val tmp = File(vFile.parentFile, "${vFile.name}.tmp")
                    limiter.run {
                        downloader.download(videoUrl, tmp)
                    }
                    if (tmp.exists() && tmp.canRead() && tmp.length() > 200_000L) {
                        runCatching {
                            // Any old file is removed before `renameTo`, because on some platforms
                            // `File.renameTo` does not replace an existing target.
                            if (vFile.exists()) vFile.delete()
                        }
                        tmp.renameTo(vFile)
                    } else runCatching {
                        // A temp file that is too small is deleted; the stored video path stays
                        // unchanged, so the next pass tries again.
                        tmp.delete()
                    }
                }

                // PHOTO
                if (!validFile(existing?.photoLocalPath) && photoUrl != null) {
                    // Photo and QR downloads go straight to the final path with no temp step; like
                    // the video, each passes through `limiter.run`.
                    limiter.run {
                        downloader.download(photoUrl, pFile)
                    }
                }

                // QR
                if (!validFile(existing?.qrLocalPath) && qrUrl != null) {
                    limiter.run {
                        downloader.download(qrUrl, qFile)
                    }
                }

                // Each local path uses the file on disk when it passes a size check, else the
                // stored path: the video needs over 200,000 bytes, the photo and QR only a
                // non-empty file. A row is upserted with a new `updatedAt` even when nothing was
                // downloaded.
                val entity = AdAssetsEntity(
                    adId = ad.id,
                    forBigWindow = ad.forBigWindow,

                    videoUrl = videoUrl ?: existing?.videoUrl,
                    videoLocalPath = if (vFile.exists() && vFile.length() > 200_000L) vFile.absolutePath else existing?.videoLocalPath,

                    photoUrl = photoUrl ?: existing?.photoUrl,
                    photoLocalPath = if (pFile.exists() && pFile.length() > 0) pFile.absolutePath else existing?.photoLocalPath,

                    qrUrl = qrUrl ?: existing?.qrUrl,
                    qrLocalPath = if (qFile.exists() && qFile.length() > 0) qFile.absolutePath else existing?.qrLocalPath,

                    updatedAt = System.currentTimeMillis()
                )

                adAssetsRepository.upsert(entity)

                Log.e(
                    "CACHE_DB",
                    "UPSERT adId=${ad.id} vLocal=${vFile.exists()} pLocal=${pFile.exists()} qLocal=${qFile.exists()}"
                )

            } catch (e: Exception) {
                // Errors are logged and swallowed, so one failing ad does not stop the loop in
                // `precacheAdsAssets` from caching the rest.
                Log.e("CACHE", "cacheIfNeeded failed adId=${ad.id} msg=${e.message}")
            }
        }

    /**
     * Ads are cached one after another, and `assetsMap` is rebuilt once at the end. Callers return
     * at once without waiting.
     */
    internal fun precacheAdsAssets(ads: List<AdItem>) {
        viewModelScope.launch(Dispatchers.IO) {
            ads.forEach { cacheIfNeeded(it) }
            refreshAssetsMap()
        }
    }


    /**
     * Read once at construction, so a token saved later is not what `checkToken` sends.
     */
    val token: String = preferences.getString("token", "")

    /**
     * A null response and an `isValid` of false are both treated as invalid. The callback runs
     * before `tokenCheck` is updated.
     */
    fun checkToken(onTokenValid: () -> Unit, onTokenInvalid: () -> Unit) {
        viewModelScope.launch {
            val response = repository.checkTokenValidation(token)
            if (response != null) {
                if (response.isValid) {
                    onTokenValid()
                    _tokenCheck.value = true
                } else {
                    onTokenInvalid()
                    _tokenCheck.value = false

                }
            } else {
                onTokenInvalid()
                _tokenCheck.value = false

            }
        }
    }

    /**
     * Eagerly started so .value is current when onImageClicked reads it. Ads without a photo
     * survive only for the big window; for duplicate ids the first one wins.
     */
    val validAds: StateFlow<List<AdItem>> =
        uiState
            .map { state ->
                if (state is AdsUiState.Success) {
                    // Example: two valid ads with id 4, the first a small ad with no photo, the
                    // second a big-window ad. The photo filter drops the first, so the second
                    // survives `distinctBy`.
                    state.ads
                        .filter { it.isValidAdvertise }
                        .filter { ad ->
                            !(ad.photo.isNullOrBlank() && !ad.forBigWindow)
                        }
                        .distinctBy { it.id }
                } else {
                    emptyList()
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = emptyList()
            )

    /**
     * Example: quota {5→1} and ad 5 has a video, so ad 5 is listed. After `consumeOneVideoSlot(5)`
     * the quota is 0 and this flow drops the ad until the next slot refresh restores it.
     */
    val videoAds: StateFlow<List<AdItem>> =
        combine(validAds, quotaByAdId)
        {
            ads,
            quotaMap,
            ->
            ads.filter {
                !it.video.isNullOrBlank() &&
                        (quotaMap[it.id] ?: 0) > 0
            }
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    /**
     * Big-window ads with a photo; `smallImages` takes the complementary non-big-window set, so an
     * ad with a photo lands in exactly one list.
     */
    val bannerImages: StateFlow<List<AdItem>> =
        validAds.map { ads ->
            ads.filter { it.forBigWindow && !it.photo.isNullOrBlank() }
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    private val _bannerIndex = MutableStateFlow(0)
    val bannerIndex = _bannerIndex.asStateFlow()

    val smallImages: StateFlow<List<AdItem>> =
        validAds.map { ads ->
            ads.filter { !it.forBigWindow && !it.photo.isNullOrBlank() }
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    private val _smallImageIndex = MutableStateFlow(0)
    val smallImageIndex = _smallImageIndex.asStateFlow()

    // QR code of the video that is currently playing
    val currentVideoQrCode: StateFlow<String?> =
        nowPlayingVideoId
            .filterNotNull()
            .distinctUntilChanged()
            .combine(validAds) { id, ads ->
                ads.firstOrNull { it.id == id }?.qrImage
            }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = null
            )

    // Small images split into three slots
    val smallImagesBuckets: StateFlow<List<List<AdItem>>> =
        smallImages.map { ads ->
            List(3) { bucket -> ads.filterIndexed { index, _ -> index % 3 == bucket } }
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = List(3) { emptyList<AdItem>() }
        )

    /**
     * Cancelled by `onCleared` and `stopAllAds`.
     */
    private var bannerJob: Job? = null
    private var smallImagesJob: Job? = null

    /**
     * Reports an image view with 0 watched seconds and `increasePayment` true. A pending debug row
     * is inserted first and replaced with the outcome once the request finishes.
     */
    fun sendImageView(ad: AdItem) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val loc = locationViewModel.location.value
                val lat = loc?.latitude ?: 0.0
                val lng = loc?.longitude ?: 0.0

                if (!isValidLocation(lat, lng))
                    return@launch

                val log = DebugViewLog(
                    adName = ad.name ?: "No Name",
                    adId = ad.id,
                    type = "IMAGE",
                    watchedSeconds = 0,
                    status = "⏳ Sending..."
                )
                // New rows go to index 0, so the list reads newest first.
                debugLogs.add(0, log)

                val response = repository.addView(
                    AddViewRequest(
                        adId = ad.id,
                        email = email(),
                        lng = lng,
                        lat = lat,
                        watchedSeconds = 0,
                        increasePayment = true
                    )
                )
                // Looked up again after the call because other sends may have prepended rows
                // meanwhile; `indexOf` matches by data-class equality.
                val index = debugLogs.indexOf(log)
                if (response != null) {
                    if (response.isSuccessful) {
                        if (index != -1) debugLogs[index] = log.copy(status = "✅ Sent (${response.code()})")
                    } else {
                        if (index != -1) debugLogs[index] = log.copy(status = "❌ Error (${response.code()})")
                    }
                } else {
                    // A null response is recorded as sent, without a status code.
                    if (index != -1) debugLogs[index] = log.copy(status = "✅ Sent")
                }
            } catch (e: Exception) {
                // Rows are prepended, so the first match for this ad and type is the newest one.
                val index = debugLogs.indexOfFirst { it.adId == ad.id && it.type == "IMAGE" }
                if (index != -1) {
                    debugLogs[index] = debugLogs[index].copy(
                        status = "❌ Failed: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Same flow as `sendImageView`, but it carries the watched seconds and sends `increasePayment`
     * as false.
     */
    fun sendVideoViewNow(
        adId: Int,
        watchedSeconds: Int,
        adName: String
    ) {

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val loc = locationViewModel.location.value
                val lat = loc?.latitude ?: 0.0
                val lng = loc?.longitude ?: 0.0

                if (!isValidLocation(lat, lng))
                    return@launch

                val log = DebugViewLog(
                    adName = adName,
                    adId = adId,
                    type = "VIDEO",
                    watchedSeconds = watchedSeconds,
                    status = "⏳ Sending..."
                )
                debugLogs.add(0, log)

                val response = repository.addView(
                    AddViewRequest(
                        adId = adId,
                        email = email(),
                        lng = lng,
                        lat = lat,
                        watchedSeconds = watchedSeconds,
                        increasePayment = false
                    )
                )
                val index = debugLogs.indexOf(log)
                if (response != null) {
                    if (response.isSuccessful) {
                        if (index != -1) debugLogs[index] = log.copy(status = "✅ Sent (${response.code()})")
                    } else {
                        if (index != -1) debugLogs[index] = log.copy(status = "❌ Error (${response.code()})")
                    }
                } else {
                    if (index != -1) debugLogs[index] = log.copy(status = "✅ Sent")
                }

            } catch (e: Exception) {
                // Rows are prepended, so the first "VIDEO" row for this ad is the newest.
                val index = debugLogs.indexOfFirst { it.adId == adId && it.type == "VIDEO" }
                if (index != -1) {
                    debugLogs[index] = debugLogs[index].copy(
                        status = "❌ Failed: ${e.message}"
                    )
                }
            }
        }
    }

    private var adsRefreshJob: Job? = null
    private var slotsRefreshJob: Job? = null

    /* =================================================
       ANALYTICS – STATE
       ================================================= */
    private var sessionStartMs: Long = 0L
    /**
     * Set by `onAdsLoadingStart`; while it is 0, loading durations are reported as 0.
     */
    private var adsLoadStartMs: Long = 0L
    private var lastAdStartMs: Long = 0L
    private var lastVideoAdId: Int? = null
    /**
     * Together with `lastVideoAdId`, this limits `onVideoWatched10SecondsEvent` to one event per
     * ad about every 9 seconds.
     */
    private var lastVideoSentAtMs: Long = 0L
    /**
     * Ensures `navigate_from_ads` is logged once until `resetNavigation` clears it.
     */
    private var hasNavigated: Boolean = false

    /**
     * Both refresh loops start here right away, whether or not a location has arrived; only the
     * initial load waits for one.
     */
    init {
        _uiState.value = AdsUiState.Loading

        viewModelScope.launch {
            // If no valid location arrives within 30 seconds, only a failure event is logged and
            // the state stays `Loading`. The ads refresh loop can still fill it later, because an
            // empty current list differs from any non-empty result.
            val loc = awaitValidLocation(timeoutMs = 30_000L)
            if (loc == null) {
                onAdsLoadingFailed("Waiting for location")
                return@launch
            }
            // This waits for a valid location again, which is already available at this point.
            loadAdsAndSlotsOnce()
        }

        viewModelScope.launch(Dispatchers.IO) {
            refreshAssetsMap()
        }

        startAdsAutoRefresh()
        startSlotsAutoRefresh()
    }

    /**
     * Can be called again to reload; the UI goes back to `Loading` right away.
     */
    fun loadAdsAndSlotsOnce() {
        onAdsLoadingStart()
        _uiState.value = AdsUiState.Loading
        viewModelScope.launch {
            try {
                val loc = awaitValidLocation(timeoutMs = 30_000L)
                if (loc == null) {
                    onAdsLoadingFailed("Waiting for location...")
                    return@launch
                }
                val (lat, lng) = loc

                val tabletId = myTabletId()

                // `supervisorScope`, plus a catch inside each `async`, runs both requests in
                // parallel and turns either failure into null without cancelling the other.
                supervisorScope {
                    val adsJob = async {
                        try {
                            repository.getAds(lat, lng)
                        } catch (e: Exception) {
                            Log.e("ADS", "getAds error", e)
                            null
                        }
                    }

                    val slotsJob = async {
                        try {
                            repository.slotPerTablet()
                        } catch (e: Exception) {
                            Log.e("SLOTS", "slotPerTablet error", e)
                            null
                        }
                    }

                    val adsRes = adsJob.await()
                    val slotsRes = slotsJob.await()

                    // Quotas are applied even when the ads request fails; without a slots response
                    // the map is empty, so no video ad qualifies.
                    _quotaByAdId.value =
                        buildQuotaMap(slotsRes?.distribution ?: emptyList(), tabletId)

                    // On a bad token or a failed request, `uiState` is left at `Loading` rather
                    // than set to `Error`.
                    if (adsRes == null || !adsRes.isValidToken()) {
                        onAdsLoadingFailed("Invalid token or ads failed")
                        return@supervisorScope
                    }

                    val filtered =
                        adsRes.ads.filter { it.isValidAdvertise }

                    // Caching starts in the background; the state below is published without
                    // waiting for any file.
                    precacheAdsAssets(filtered)

                    _uiState.value =
                        if (filtered.isEmpty())
                            AdsUiState.Empty
                        else
                            AdsUiState.Success(filtered)
                    onAdsLoadingSuccess(filtered.size)
                }


            } catch (e: Exception) {
                // Reached for exceptions outside the per-request catches, such as from location
                // waiting or quota building.
                Log.e("ADS", "outer error", e)
                _uiState.value = AdsUiState.Error(e.message ?: "Unknown error")
                onAdsLoadingFailed(e.message)
            }
        }
    }

    /**
     * Waits for the first location update that passes `isValidLocation`, and returns null if none
     * arrives within the timeout.
     */
    private suspend fun awaitValidLocation(timeoutMs: Long = 20_000L): Pair<Double, Double>? {
        return withTimeoutOrNull(timeoutMs) {
            locationViewModel.location
                .filterNotNull()
                .map { loc -> loc.latitude to loc.longitude }
                .first { (lat, lng) -> isValidLocation(lat, lng) }
        }
    }

    private suspend fun refreshAdsOnly() {
        try {
            Log.e("ADS_REFRESH", "API CALL START")

            // Unlike the initial load, this uses whatever location is current and skips the tick
            // if it is not valid.
            val loc = locationViewModel.location.value
            val lat = loc?.latitude ?: 0.0
            val lng = loc?.longitude ?: 0.0

            if (!isValidLocation(lat, lng)) return

            val res = repository.getAds(lat, lng)
            // Compared before the photo and duplicate filtering of `validAds`, so a change to an
            // ad those filters drop still counts as a change.
            val newAds = res.ads.filter { it.isValidAdvertise }

            val currentAds = when (val state = _uiState.value) {
                is AdsUiState.Success -> state.ads
                else -> emptyList()
            }

            // The comparison depends on order: [A, B] against [B, A] fails at the first zipped
            // pair, so the state is replaced and the reset signal is sent.
            val hasChanged =
                currentAds.size != newAds.size || currentAds.zip(newAds).any { (a, b) -> a != b }

            if (!hasChanged) {
                Log.e("ADS", "NO CHANGE ❌")
                return
            }

            Log.e("ADS", "CHANGED ✅ → UPDATE + RESET")

            val oldIds = currentAds.map { it.id }.toSet()
            val newIds = newAds.map { it.id }.toSet()
            val removed = oldIds - newIds

            // Clearing the id does not clear `currentVideoQrCode`, because `filterNotNull` drops
            // the null and the last QR value stays.
            if (_nowPlayingVideoId.value != null && removed.contains(_nowPlayingVideoId.value)) {
                _nowPlayingVideoId.value = null
            }

            _uiState.value = if (newAds.isEmpty())
                AdsUiState.Empty
            else
                AdsUiState.Success(newAds)

            // With a one-slot buffer and no replay, the signal is lost if no one collects at that
            // moment.
            _resetUI.tryEmit(Unit)

            precacheAdsAssets(newAds)

        } catch (e: Exception) {
            Log.e("ADS_REFRESH", "API ERROR", e)
        }
    }

    /**
     * Initialized after the init block, following declaration order; the refresh loop reaches it
     * only after its first 30-second delay.
     */
    private val _resetUI = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val resetUI: SharedFlow<Unit> = _resetUI.asSharedFlow()

    /**
     * On any failure the previous quota map stays in place.
     */
    private suspend fun refreshSlotsOnly() {
        try {
            val tabletId = myTabletId()
            val res = repository.slotPerTablet()
            _quotaByAdId.value = buildQuotaMap(res.distribution, tabletId)
        } catch (e: Exception) {
        }
    }

    /**
     * The `isActive` check stops a second loop from starting while one is running.
     */
    private fun startAdsAutoRefresh() {

        Log.e("ADS_REFRESH", "startAdsAutoRefresh CALLED")

        if (adsRefreshJob?.isActive == true) {
            Log.e("ADS_REFRESH", "already running")
            return
        }

        // A `SupervisorJob()` in the context becomes this coroutine's parent in place of the
        // viewModelScope job, so clearing the scope does not reach it; `onCleared` cancels
        // `adsRefreshJob` directly.
        adsRefreshJob = viewModelScope.launch(Dispatchers.IO + SupervisorJob()) {

            Log.e("ADS_REFRESH", "JOB STARTED")

            while (isActive) {
                try {
                    Log.e("ADS_REFRESH", "loop start")

                    delay(ADS_REFRESH_INTERVAL_MS)

                    Log.e("ADS_REFRESH", "tick → calling API")

                    refreshAdsOnly()

                } catch (ce: CancellationException) {
                    Log.e("ADS_REFRESH", "CANCELLED")
                    throw ce
                } catch (e: Exception) {
                    Log.e("ADS_REFRESH", "error but continue", e)
                }
            }
        }
    }


    private fun startSlotsAutoRefresh() {
        if (slotsRefreshJob?.isActive == true) return
        // A plain child of `viewModelScope`, so it stops when the scope is cancelled, in addition
        // to the explicit cancel in `onCleared`.
        slotsRefreshJob = viewModelScope.launch {
            while (isActive) {
                delay(SLOTS_REFRESH_INTERVAL_MS)
                refreshSlotsOnly()
            }
        }
    }

    fun disLikeAd(adId: Int) {
        viewModelScope.launch {
            with(DislikeAdRequest(adId, this@AdsViewModel)) { invoke() }
        }
    }

    fun likeAd(adId: Int) {
        viewModelScope.launch {

            with(LikeAdRequest(adId, this@AdsViewModel)) { invoke() }
        }
    }

    override fun onCleared() {
        bannerJob?.cancel()
        smallImagesJob?.cancel()
        adsRefreshJob?.cancel()
        slotsRefreshJob?.cancel()
        super.onCleared()
    }

    /**
     * (0.0, 0.0) counts as no location; the range bounds are inclusive, so lat 90.0 passes and
     * 90.5 fails.
     */
    internal fun isValidLocation(lat: Double, lng: Double): Boolean {
        if (lat == 0.0 && lng == 0.0) return false
        if (lat !in -90.0..90.0) return false
        if (lng !in -180.0..180.0) return false
        return true
    }

    /**
     * `onSuccess` runs only when the HTTP call succeeds and the body's result is "success"; every
     * other outcome is only logged. The user id defaults to 0 when none is stored.
     */
    fun closeUser(onSuccess: () -> Unit) {
        viewModelScope.launch {
            val userId = preferences.getInt("userId", 0)
            try {
                val response = repository.closeUser(userId)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.metas?.result == "success") {
                        onSuccess()
                    } else {
                        Log.d("TAG", "closeUser failed: result=${body?.metas?.result}")
                    }
                } else {
                    Log.d("TAG", "closeUser failed: code=${response.code()}")
                }

            } catch (e: Exception) {
                Log.d("TAG", "closeUser error: ${e.message}")
            }
        }
    }

    data class DebugViewLog(
        val adName: String,
        val adId: Int,
        val type: String,
        val watchedSeconds: Int,
        val status: String
    )

    /**
     * Compose-observed list of view sends, newest first; only this class replaces its rows.
     */
    var debugLogs: SnapshotStateList<DebugViewLog> = mutableStateListOf()
        private set


    /* =================================================
       SESSION / SCREEN
       ================================================= */

    fun onScreenOpen() {
        // Clears all per-session analytics state, so durations and throttles do not carry over
        // from an earlier visit.
        sessionStartMs = System.currentTimeMillis()
        adsLoadStartMs = 0L
        lastAdStartMs = 0L
        lastVideoAdId = null
        lastVideoSentAtMs = 0L
        hasNavigated = false

        analytics.event(
            "screen_view",
            mapOf("screen_name" to "AdsScreen")
        )

        analytics.event("screen_ads_open")
    }

    /* =================================================
       ADS LOADING / API
       ================================================= */

    fun onAdsLoadingStart() {
        adsLoadStartMs = System.currentTimeMillis()
        analytics.event("ads_loading_start")
    }

    /**
     * Duration is measured from the last `onAdsLoadingStart`, or reported as 0 if that was never
     * called.
     */
    fun onAdsLoadingSuccess(totalValidAds: Int) {
        val duration =
            if (adsLoadStartMs > 0)
                System.currentTimeMillis() - adsLoadStartMs
            else 0L

        analytics.event(
            "ads_loading_success",
            mapOf(
                "ads_count" to totalValidAds,
                "duration_ms" to duration
            )
        )
    }

    fun onAdsLoadingFailed(reason: String? = null) {
        val duration =
            if (adsLoadStartMs > 0)
                System.currentTimeMillis() - adsLoadStartMs
            else 0L

        analytics.event(
            "ads_loading_failed",
            mapOf(
                "reason" to (reason ?: "unknown"),
                "duration_ms" to duration
            )
        )
    }

    /* =================================================
       AD LIFECYCLE (VIDEO)
       ================================================= */

    fun onVideoAdStarted(adId: Int) {
        // Also sets `lastVideoAdId`, so a heartbeat for this ad goes through only if 9 seconds
        // have passed since the previous heartbeat.
        lastVideoAdId = adId
        lastAdStartMs = System.currentTimeMillis()

        analytics.event(
            "ad_started",
            mapOf(
                "ad_id" to adId,
                "type" to "video",
                "quota" to getVideoQuota(adId)
            )
        )
    }

    /**
     * Timed from the most recent `onVideoAdStarted`, whatever ad it was for.
     */
    fun onVideoAdCompleted(adId: Int, watchedSeconds: Int) {
        val duration =
            if (lastAdStartMs > 0)
                System.currentTimeMillis() - lastAdStartMs
            else 0L

        analytics.event(
            "ad_completed",
            mapOf(
                "ad_id" to adId,
                "type" to "video",
                "watched_seconds" to watchedSeconds,
                "duration_ms" to duration
            )
        )
    }

    /**
     * A null ad id is reported as -1.
     */
    fun onVideoAdError(adId: Int?, error: String) {
        analytics.event(
            "ad_error",
            mapOf(
                "ad_id" to (adId ?: -1),
                "type" to "video",
                "error" to error
            )
        )
    }

    /* =================================================
       IMAGE ADS
       ================================================= */

    fun onImageImpressionSent(adId: Int, placement: String) {
        analytics.event(
            "image_view_sent",
            mapOf(
                "ad_id" to adId,
                "placement" to placement
            )
        )
    }

    fun onImageClickedEvent(adId: Int, placement: String) {
        analytics.event(
            "image_clicked",
            mapOf(
                "ad_id" to adId,
                "placement" to placement
            )
        )
    }

    /* =================================================
       QR
       ================================================= */

    fun onQrShownForVideo(adId: Int?) {
        analytics.event(
            "qr_shown",
            mapOf("ad_id" to (adId ?: -1))
        )
    }

    /* =================================================
       VIDEO 10s HEARTBEAT
       ================================================= */

    fun onVideoWatched10SecondsEvent(adId: Int) {
        val now = System.currentTimeMillis()

        // Example: a tick for ad 7 at t=0 is sent, one at t=5 s is dropped, and one at t=10 s is
        // sent; switching to ad 8 sends right away. The 9,000 ms bound accepts ticks that arrive
        // slightly under 10 seconds apart.
        val allow =
            lastVideoAdId != adId ||
                    (now - lastVideoSentAtMs) >= 9_000

        if (!allow) return

        lastVideoAdId = adId
        lastVideoSentAtMs = now

        analytics.event(
            "video_10s_tick",
            mapOf(
                "ad_id" to adId,
                "quota_before" to getVideoQuota(adId)
            )
        )
    }

    /* =================================================
       NAVIGATION
       ================================================= */

    fun onNavigateFromAds(destination: String) {
        // Only the first navigation is logged until `resetNavigation` runs.
        if (hasNavigated) return
        hasNavigated = true

        analytics.event(
            "navigate_from_ads",
            mapOf("to" to destination)
        )
    }

    /* =================================================
       HELPERS
       ================================================= */

    fun resetNavigation() {
        hasNavigated = false
    }

    private var lastWindowReportAtMs: Long = 0L

    fun onWindowsRendered(
        videoCount: Int,
        bannerCount: Int,
        smallCount: Int
    ) {
        val now = System.currentTimeMillis()

        // At most one report every 10 seconds; the first call always passes because the last time
        // starts at 0.
        if (now - lastWindowReportAtMs < 10_000L) return
        lastWindowReportAtMs = now

        val hasVideo = videoCount > 0
        val hasBanner = bannerCount > 0

        // Three small windows are assumed: smallCount 5 gives 3 filled and 0 empty, while
        // smallCount 1 gives 1 filled and 2 empty, which makes `anyEmpty` true.
        val smallFilled = smallCount.coerceAtMost(3)
        val smallEmpty = (3 - smallFilled).coerceAtLeast(0)

        val anyEmpty =
            (!hasVideo || !hasBanner || smallEmpty > 0)

        analytics.event(
            "ads_windows_rendered",
            mapOf(
                "video_count" to videoCount,
                "banner_count" to bannerCount,
                "small_count" to smallCount,
                "has_video" to hasVideo,
                "has_banner" to hasBanner,
                "small_filled" to smallFilled,
                "small_empty" to smallEmpty,
                "any_empty" to anyEmpty
            )
        )
    }

    /**
     * Leaves both refresh loops running and `uiState` untouched; clearing the now-playing id keeps
     * the last QR value, as in `refreshAdsOnly`.
     */
    fun stopAllAds() {
        Log.e("ADS_REFRESH", "STOP ALL ADS CALLED 💀")
        bannerJob?.cancel()
        smallImagesJob?.cancel()
        _nowPlayingVideoId.value = null
    }
}
