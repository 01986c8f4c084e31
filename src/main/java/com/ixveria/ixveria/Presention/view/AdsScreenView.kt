/*
 * Builds the kiosk ads screen: a main video window over a muted, faded background mirror, a banner
 * pager, rotating small image windows, a QR panel with like and dislike, volume and brightness
 * sliders, gate overlays and an exit dialog. AdsViewModel supplies ads, assets and UI state, and
 * FaceViewModel's gate, fed with LocationViewModel's motion, decides whether videos play. Playback
 * bookkeeping lives in remembered state holders that are passed to listeners, disposables and
 * collectors, which rebuild the playlist, handle clicks, buffering timeouts and cooldowns, and
 * flush watched seconds. Each effect is keyed on the inputs it reads, so it reruns only when those
 * change.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.WindowManager
import androidx.annotation.OptIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.navigation.NavHostController
import com.ixveria.ixveria.Presention.viewModel.AdsUiState
import com.ixveria.ixveria.Presention.viewModel.AdsViewModel
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel
import com.ixveria.ixveria.Presention.viewModel.LocationViewModel
import com.ixveria.ixveria.R
import com.ixveria.ixveria.data.dataStore.buildCachedDataSourceFactory
import com.ixveria.ixveria.data.local.entity.AdAssetsEntity
import com.ixveria.ixveria.data.model.AdItem
import com.ixveria.ixveria.ui.theme.poppins
import com.ixveria.ixveria.util.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel

// A video buffering this long is put on cooldown and skipped.
private const val BUFFER_TIMEOUT_MS = 15_000L

/**
 * Both players read through buildCachedDataSourceFactory wrapped in a DefaultDataSource, which
 * also handles the file URIs bestUri can return. Only the main player gets the bandwidth meter,
 * and both repeat their whole playlist.
 */
@OptIn(UnstableApi::class)
private fun buildAdsPlayer(context: Context, meter: DefaultBandwidthMeter?): ExoPlayer =
    ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, buildCachedDataSourceFactory(context))))
        .apply { if (meter != null) setBandwidthMeter(meter) }
        .build()
        .apply { repeatMode = Player.REPEAT_MODE_ALL }

@OptIn(UnstableApi::class)
@Composable
fun AdsScreen(navController: NavHostController) {
    val viewModel: AdsViewModel = koinViewModel()
    val faceViewModel: FaceViewModel = koinViewModel()
    val locationViewModel: LocationViewModel = koinViewModel()
    val context = LocalContext.current
    // The cast throws unless the composition's context is an Activity; window flags and brightness
    // are set through it.
    val activity = context as Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created and initialised once per composition rather than taken from Koin; it supplies
    // closeCode and is cleared on exit.
    val prefs = remember { AppPreferences(context).apply { init() } }

    val uiState by viewModel.uiState.collectAsState()
    val videoAds by viewModel.videoAds.collectAsState()
    val banners by viewModel.bannerImages.collectAsState()
    val smallImages by viewModel.smallImages.collectAsState()
    val buckets by viewModel.smallImagesBuckets.collectAsState()
    val qrCode by viewModel.currentVideoQrCode.collectAsState()
    val nowPlayingId by viewModel.nowPlayingVideoId.collectAsState()
    val assets by viewModel.assetsMap.collectAsState()
    val gate by faceViewModel.gateState.collectAsState()
    val isRunning = gate == FaceViewModel.AdsGateState.RUNNING
    // Listeners and lambdas created once read this holder, so they see the current gate rather
    // than the one from when they were made.
    val latestIsRunning = rememberUpdatedState(isRunning)

    var lifecycleEvent by remember { mutableStateOf(Lifecycle.Event.ON_CREATE) }
    val bgVisible = remember { mutableStateOf(false) }
    val bgEnabled = remember { mutableStateOf(true) }
    val bgTv = remember { mutableStateOf<TextureView?>(null) }
    // Wall-clock time the main player started buffering, or null; the timeout effect below is
    // keyed on it.
    val bufferingStartMs = remember { mutableStateOf<Long?>(null) }
    val wasRunningWatch = remember { mutableStateOf(false) }
    val runStartMs = remember { mutableStateOf(0L) }
    val accumulatedWatchMs = remember { mutableStateOf(0L) }
    val lastMediaId = remember { mutableStateOf<Int?>(null) }
    // Maps an ad id to the wall-clock end of its cooldown; buildPlayableList leaves such ads out
    // until that time has passed.
    val cooldownUntil = remember { mutableStateOf<Map<Int, Long>>(emptyMap()) }
    // While nowMs is before this time, a clicked video plays even when the gate is not running.
    val forcePlayOverrideUntilMs = remember { mutableStateOf(0L) }
    val forcePlayId = remember { mutableStateOf<Int?>(null) }
    // Key of the override-expiry effect, so a new value restarts its wait.
    val forcePlayToken = remember { mutableStateOf(0L) }
    val lastClickedAd = remember { mutableStateOf<AdItem?>(null) }
    // A new value rebuilds the playlist and, through key, recreates the whole Success layout.
    val resetKey = remember { mutableStateOf(0) }
    val playlistIds = remember { mutableStateOf("") }
    val showPassengerOverlay = remember { mutableStateOf(false) }
    val showLocationOverlay = remember { mutableStateOf(false) }
    val exitJob = remember { mutableStateOf<Job?>(null) }
    var showExitDialog by remember { mutableStateOf(false) }
    var volume by remember { mutableFloatStateOf(1f) }
    // Applied as the window's screenBrightness; the slider floors it at 0.05, so it never reaches
    // zero.
    var brightness by remember { mutableFloatStateOf(0.99f) }

    val bandwidthMeter = remember { DefaultBandwidthMeter.Builder(context).build() }
    val player = remember { buildAdsPlayer(context, bandwidthMeter) }
    // The mirror is silent, so only the main player is heard.
    val bgPlayer = remember { buildAdsPlayer(context, null).apply { this.volume = 0f } }
    val bwListener = remember { BandwidthLogListener() }
    val analyticsListener = remember { VideoAnalyticsListener() }
    // Media ids of the main playlist, for the video window's semantics.
    val playlistListener = remember {
        object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // Example: three items with media ids 4, 7 and 9 give "4,7,9".
                playlistIds.value = (0 until player.mediaItemCount).joinToString(",") { player.getMediaItemAt(it).mediaId }
            }
        }
    }
    // Rebuilt when the lifecycle event or the gate changes, since it holds both as values.
    val listener = remember(lifecycleEvent, isRunning) {
        StableAdsPlayerListener(
            player, bgVisible, bgEnabled, bgPlayer, bgTv, BUFFER_TIMEOUT_MS, viewModel,
            { id -> if (id != null && latestIsRunning.value) viewModel.consumeOneVideoSlot(id) },
            bufferingStartMs, latestIsRunning, wasRunningWatch, runStartMs, accumulatedWatchMs,
            lastMediaId, cooldownUntil, lifecycleEvent, isRunning, forcePlayOverrideUntilMs
        )
    }

    LaunchedEffect(Unit) {
        viewModel.onScreenOpen()
        faceViewModel.initFaceNet(context)
        locationViewModel.start()
    }
    DisposableEffect(Unit) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ActivityFlagDisposable(activity)
    }
    // Reruns on each brightness change; assigning the attributes back is what makes the window
    // apply the new value.
    DisposableEffect(brightness) {
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = brightness }
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearWindowFlagsDisposable(activity)
    }
    DisposableEffect(lifecycleOwner) {
        // Every lifecycle event goes into lifecycleEvent, which rekeys the listener, the click
        // collector and the play-state effect.
        val observer = LifecycleEventObserver { _, event -> lifecycleEvent = event }
        lifecycleOwner.lifecycle.addObserver(observer)
        AdsLifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Gate: motion feeds it; no passenger leaves for face_detect, no motion shows the overlay.
    DisposableEffect(Unit) {
        faceViewModel.startAdsGateMonitor()
        FaceGateDisposable(faceViewModel, exitJob)
    }
    LaunchedEffect(Unit) {
        locationViewModel.motion.filterNotNull().collect { m -> faceViewModel.onMotionUpdate(m.speedMps, m.headingDeg, m.accuracyM) }
    }
    LaunchedEffect(gate) {
        showLocationOverlay.value = gate == FaceViewModel.AdsGateState.PAUSED_NO_LOCATION
        if (gate != FaceViewModel.AdsGateState.PAUSED_NO_PASSENGER) {
            showPassengerOverlay.value = false
            return@LaunchedEffect
        }
        // Puts this effect's job into exitJob where FaceGateDisposable can reach it; a gate change
        // also cancels it by relaunching the effect.
        exitJob.value = coroutineContext[Job]
        noPassengerExit(2_000L, faceViewModel, viewModel, 3_000L, navController, showPassengerOverlay, showLocationOverlay, exitJob)
    }

    // Players
    DisposableEffect(player) {
        // Bandwidth events are delivered on the main looper.
        bandwidthMeter.addEventListener(Handler(Looper.getMainLooper()), bwListener)
        player.addAnalyticsListener(analyticsListener)
        player.addListener(playlistListener)
        StableAdsVideoPlayerDisposable(
            bandwidthMeter, bwListener, player, analyticsListener, listener,
            wasRunningWatch, runStartMs, accumulatedWatchMs, viewModel, lastMediaId, latestIsRunning
        )
    }
    // When the listener is rebuilt, the old one's onDispose removes it before the new one is
    // added, so only one is attached at a time.
    DisposableEffect(listener) {
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // No player callback comes while a video stays buffering, so the current listener checks the
    // buffering timeout again once it has run (on the wall clock its start is stamped with).
    LaunchedEffect(bufferingStartMs.value, listener) {
        // Example: buffering stamped at 100 000 gives an end of 115 000; the effect stops at once
        // when no start is stored.
        val end = (bufferingStartMs.value ?: return@LaunchedEffect) + BUFFER_TIMEOUT_MS
        // Looping until nowMs reaches the end keeps an early wake-up from firing the check too
        // soon.
        while (nowMs() < end) delay(end - nowMs())
        // Rechecked so that a video which recovered in time is left alone.
        if (player.playbackState == Player.STATE_BUFFERING) listener.onPlaybackStateChanged(Player.STATE_BUFFERING)
    }
    DisposableEffect(bgPlayer) {
        val bgListener = BgPlayerListener(bgEnabled, bgTv, bgPlayer)
        bgPlayer.addListener(bgListener)
        BgPlayerDisposeResult(bgPlayer, bgListener, this, bgTv)
    }
    LaunchedEffect(Unit) { viewModel.resetUI.collect(AdsScreenResetCollector(resetKey)) }
    // The playlist follows the ads, a reset and the cooldowns; an ended cooldown brings its ad back.
    LaunchedEffect(videoAds, resetKey.value, cooldownUntil.value) {
        PlaylistRebuildAction(
            videoAds, player, this, cooldownUntil, forcePlayId, lastClickedAd, lifecycleEvent, isRunning,
            bgPlayer, forcePlayOverrideUntilMs, bgEnabled, wasRunningWatch, runStartMs, accumulatedWatchMs,
            viewModel, lastMediaId, latestIsRunning, context, bgTv
        )("ads_${resetKey.value}_cooldowns_${cooldownUntil.value.size}")
        // Only cooldowns still in the future matter; with none left, the effect ends here.
        val nextEnd = cooldownUntil.value.values.filter { it > nowMs() }.minOrNull() ?: return@LaunchedEffect
        // Waits on the wall clock the cooldowns are stamped with (the frame clock may run ahead of it).
        while (nowMs() < nextEnd) delay(nextEnd - nowMs())
        // Example: ends at 5 000 and 9 000 with now at 5 000 leave only 9 000; the new map
        // relaunches this effect, which then waits until 9 000.
        cooldownUntil.value = cooldownUntil.value.filterValues { it > nowMs() }
    }
    LaunchedEffect(videoAds, lifecycleEvent, isRunning) {
        // Relaunched when the ads, the lifecycle event or the gate change, so the collector always
        // holds their current values.
        viewModel.clickedAdFlow.collect(
            AdClickCollector(
                player, this, lastClickedAd, forcePlayOverrideUntilMs, wasRunningWatch, runStartMs,
                accumulatedWatchMs, viewModel, lastMediaId, latestIsRunning, lifecycleEvent, isRunning,
                bgPlayer, bgEnabled, videoAds, cooldownUntil, context, bgTv, forcePlayId, forcePlayToken
            )
        )
    }
    // A click's forced play ends when its override runs out.
    LaunchedEffect(lifecycleEvent, isRunning, forcePlayToken.value) {
        applyPlayState(lifecycleEvent, isRunning, player, bgPlayer, forcePlayOverrideUntilMs, bgEnabled)
        // Example: an override ending 4 000 ms from now plays at once, waits 4 s, then reapplies
        // the state without the override.
        val left = forcePlayOverrideUntilMs.value - nowMs()
        if (left > 0) {
            delay(left)
            applyPlayState(lifecycleEvent, isRunning, player, bgPlayer, forcePlayOverrideUntilMs, bgEnabled)
        }
    }
    LaunchedEffect(Unit) {
        while (true) {
            // Every 10 s a watched event is sent for the last media id, but only if the player is
            // playing at that instant; pauses in between are not measured.
            delay(10_000L)
            val id = lastMediaId.value
            if (id != null && player.isPlaying) viewModel.onVideoWatched10SecondsEvent(id)
        }
    }
    LaunchedEffect(videoAds.size, banners.size, smallImages.size) {
        // Fires once at start and again only when one of the three counts changes.
        viewModel.onWindowsRendered(videoAds.size, banners.size, smallImages.size)
    }
    // Fires once for each new QR value and credits it to the video playing at that moment.
    LaunchedEffect(qrCode) { if (qrCode != null) viewModel.onQrShownForVideo(nowPlayingId) }

    // Each impression is sent both as an image view and as an impression event carrying its
    // placement.
    val onShown: (AdItem, String) -> Unit = { ad, placement ->
        viewModel.sendImageView(ad)
        viewModel.onImageImpressionSent(ad.id, placement)
    }
    val onClick: (AdItem, String) -> Unit = { ad, placement ->
        viewModel.onImageClickedEvent(ad.id, placement)
        viewModel.onImageClicked(ad)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The mirror view exists only while enabled; its factory binds the view to bgPlayer and
        // stores it so disableBg can detach it, and alpha 0 hides it until bgVisible turns on.
        if (bgEnabled.value) AndroidView(
            factory = { ctx -> TextureView(ctx).also { tv -> bgPlayer.setVideoTextureView(tv); bgTv.value = tv } },
            modifier = Modifier.fillMaxSize().alpha(if (bgVisible.value) 0.35f else 0f)
        )
        when (uiState) {
            is AdsUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is AdsUiState.Empty, is AdsUiState.Error -> Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.no_ads_message), color = Color.White, fontSize = 22.sp, fontFamily = poppins)
                // Retry reloads ads and slots; the screen then follows whatever uiState comes
                // next.
                Button(onClick = { viewModel.loadAdsAndSlotsOnce() }) { Text(stringResource(R.string.retry), fontFamily = poppins) }
            }
            is AdsUiState.Success -> key(resetKey.value) {
                Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.weight(3f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Box(
                            Modifier.weight(3f).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.Black)
                                .testTag("video_player").semantics { stateDescription = playlistIds.value }
                        ) {
                            AndroidView(
                                factory = { ctx -> TextureView(ctx).also { player.setVideoTextureView(it) } },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        BannerPager(banners, assets, Modifier.weight(1f).fillMaxWidth(), onShown, onClick)
                    }
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        val qrDesc = stringResource(R.string.qr_code_content_desc)
                        // The asset whose qrUrl equals the current QR code comes first, else the
                        // playing ad's stored QR file; both can be null.
                        val qrPath = assets.values.firstOrNull { it.qrUrl != null && it.qrUrl == qrCode }?.qrLocalPath
                            ?: nowPlayingId?.let { assets[it]?.qrLocalPath }
                        Box(
                            Modifier.weight(1.5f).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
                                .testTag("qr").semantics { contentDescription = qrDesc; stateDescription = "${nowPlayingId ?: ""}" }
                        ) {
                            // FileImage draws nothing for a null path, so a QR code without a
                            // local file leaves the box plain white.
                            if (qrCode != null || qrPath != null) FileImage(qrPath, Modifier.fillMaxSize(), ContentScale.Fit)
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            IconButton(onClick = { nowPlayingId?.let { viewModel.likeAd(it) } }, enabled = nowPlayingId != null) {
                                Image(painterResource(R.drawable.like), contentDescription = "like", modifier = Modifier.size(36.dp))
                            }
                            IconButton(onClick = { nowPlayingId?.let { viewModel.disLikeAd(it) } }, enabled = nowPlayingId != null) {
                                Image(painterResource(R.drawable.dislike), contentDescription = "dislike", modifier = Modifier.size(36.dp))
                            }
                        }
                        buckets.forEachIndexed { i, bucket ->
                            SmallWindow(bucket, assets, i, Modifier.weight(1f).fillMaxWidth(), onShown, onClick)
                        }
                        // Volume goes only to the main player; the mirror stays muted.
                        ControlRow(R.drawable.volume_ic, volume) { volume = it; player.volume = it }
                        ControlRow(R.drawable.brightness_ic, brightness) { brightness = it.coerceAtLeast(0.05f) }
                    }
                }
            }
        }
        // The 1 dp preview keeps the camera feeding faceViewModel's analyzer while staying
        // practically invisible.
        CameraPreview(modifier = Modifier.size(1.dp).align(Alignment.BottomStart), analyzer = faceViewModel.analyzer)
        if (showLocationOverlay.value) GateOverlay(stringResource(R.string.ads_run_when_moving))
        if (showPassengerOverlay.value) GateOverlay(stringResource(R.string.passenger_verification_failed))
        IconButton(onClick = { showExitDialog = true }, modifier = Modifier.align(Alignment.TopStart)) {
            Image(painterResource(R.drawable.left_ic), contentDescription = stringResource(R.string.back), modifier = Modifier.size(28.dp))
        }
        CodeExitDialog(
            show = showExitDialog,
            onDismiss = { showExitDialog = false },
            onExitSuccess = {
                showExitDialog = false
                viewModel.stopAllAds()
                viewModel.closeUser {
                    // Preferences are cleared only after closeUser calls back, and popping
                    // ads_screen inclusive keeps back navigation from returning to it.
                    prefs.clear()
                    navController.navigate("login") { popUpTo("ads_screen") { inclusive = true } }
                }
            },
            onExitWrongCode = { },
            onExitCancel = { showExitDialog = false },
            correctCode = prefs.getString("closeCode")
        )
    }
}

// Big-window images on a wrapping pager; each settled page is one impression.
@Composable
private fun BannerPager(
    banners: List<AdItem>,
    assets: Map<Int, AdAssetsEntity>,
    modifier: Modifier,
    onShown: (AdItem, String) -> Unit,
    onClick: (AdItem, String) -> Unit,
) {
    // With no banners, an empty box still fills the space the layout gives the pager.
    if (banners.isEmpty()) { Box(modifier); return }
    // Several banners get an effectively endless page count so auto-scroll can always move
    // forward; a single banner gets one page and never scrolls.
    val pagerState = rememberPagerState { if (banners.size > 1) Int.MAX_VALUE else 1 }
    val settledIndex = remember { mutableStateOf(0) }
    LaunchedEffect(banners) {
        // Each settled page passes through the collector before settledIndex is read, so the
        // impression uses the index it has just stored.
        val settled = BannerSettledCollector(banners.size, settledIndex)
        snapshotFlow { pagerState.settledPage }.collect { page ->
            settled.emit(page)
            onShown(banners[settledIndex.value], "banner")
        }
    }
    LaunchedEffect(banners) {
        // Moves one page forward every 10 s while there is more than one banner; a new banner list
        // restarts the loop.
        while (banners.size > 1) {
            delay(10_000L)
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
    }
    HorizontalPager(state = pagerState, modifier = modifier.clip(RoundedCornerShape(16.dp))) { page ->
        val ad = banners[page % banners.size]
        AdImage(ad, assets, "banner_${ad.id}", Modifier.fillMaxSize()) { onClick(ad, "banner") }
    }
}

// One small window turning through its bucket every 10 s; each ad shown is one impression.
@Composable
private fun SmallWindow(
    ads: List<AdItem>,
    assets: Map<Int, AdAssetsEntity>,
    window: Int,
    modifier: Modifier,
    onShown: (AdItem, String) -> Unit,
    onClick: (AdItem, String) -> Unit,
) {
    val shownIndex = remember { mutableStateOf(0) }
    LaunchedEffect(ads.size) {
        // Emits 0, 1, 2 and so on every 10 s into the collector, which updates shownIndex using
        // the bucket size; a size change restarts the count at 0.
        flow { var i = 0; while (true) { emit(i++); delay(10_000L) } }.collect(WheelImageBoxCollector(ads.size, shownIndex))
    }
    // getOrNull turns an empty bucket or an out-of-range index into an empty box instead of a
    // crash.
    val ad = ads.getOrNull(shownIndex.value)
    if (ad == null) { Box(modifier); return }
    // Keyed on the ad id, so each change of shown ad logs one impression, and a bucket with a
    // single ad logs only once.
    LaunchedEffect(ad.id) { onShown(ad, "small_$window") }
    AdImage(ad, assets, "small_${ad.id}", modifier) { onClick(ad, "small_$window") }
}

@Composable
private fun AdImage(ad: AdItem, assets: Map<Int, AdAssetsEntity>, tag: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.DarkGray).testTag(tag)
            .semantics { contentDescription = ad.name ?: tag }.clickable(onClick = onClick)
    ) {
        // Without a downloaded photo nothing is drawn, but the dark gray box stays clickable.
        FileImage(assets[ad.id]?.photoLocalPath, Modifier.fillMaxSize(), ContentScale.Crop)
    }
}

// Image of a downloaded file (the ads download puts photos and QR codes on disk).
@Composable
private fun FileImage(path: String?, modifier: Modifier, scale: ContentScale) {
    // Decoding runs on the IO dispatcher and starts again when path changes; a null path, a
    // missing file or a failed decode leaves the bitmap null and nothing is drawn.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) {
            path?.let { runCatching { BitmapFactory.decodeFile(it)?.asImageBitmap() }.getOrNull() }
        }
    }
    bitmap?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = scale) }
}

@Composable
private fun ControlRow(icon: Int, value: Float, onChange: (Float) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp))
        // The slider uses its default range of 0 to 1, which matches both volume and screen
        // brightness.
        Slider(value = value, onValueChange = onChange, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun GateOverlay(text: String) {
    // The 75% black scrim covers everything drawn before it in the screen's Box.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White, fontSize = 28.sp, fontFamily = poppins, textAlign = TextAlign.Center)
    }
}
