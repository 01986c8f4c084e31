/*
 * Makes the main ExoPlayer play the video of each ad clicked in a flow of AdItem values. If the ad
 * is already in the player's playlist, it seeks to that entry. Otherwise it builds a new playlist,
 * puts the clicked ad in it and starts from that ad, after handing the watch counters to
 * flushWatchNow and then zeroing them. The same list is copied to bgPlayer while bgEnabled is set.
 * All shared state lives in Compose MutableState holders that the caller owns; this class writes
 * lastClickedAd, forcePlayOverrideUntilMs, forcePlayId and forcePlayToken.
 */
package com.ixveria.ixveria.Presention.view

import android.content.Context
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.ixveria.ixveria.Presention.viewModel.AdsViewModel
import com.ixveria.ixveria.data.model.AdItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class AdClickCollector(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val lastClickedAd: MutableState<AdItem?>,
    private val forcePlayOverrideUntilMs: MutableState<Long>,
    private val wasRunningWatch: MutableState<Boolean>,
    private val runStartMs: MutableState<Long>,
    private val accumulatedWatchMs: MutableState<Long>,
    private val viewModel: AdsViewModel,
    private val lastMediaId: MutableState<Int?>,
    private val latestIsRunning: State<Boolean>,
    private val lifecycle: Lifecycle.Event,
    private val isRunning: Boolean,
    private val bgPlayer: ExoPlayer,
    private val bgEnabled: MutableState<Boolean>,
    private val videoAds: List<AdItem>,
    private val cooldownUntil: MutableState<Map<Int, Long>>,
    private val context: Context,
    private val bgTv: MutableState<TextureView?>,
    private val forcePlayId: MutableState<Int?>,
    private val forcePlayToken: MutableState<Long>
) : FlowCollector<AdItem> {
    override suspend fun emit(item: AdItem) {
        Log.e("VIDEO_CLICK_PLAY", "received click adId=${item.id} videoBlank=${item.video.isNullOrBlank()}")
        // Ads without a video are dropped before any state is touched, so a click on them leaves
        // the override window, lastClickedAd and the playlist as they were.
        if (item.video.isNullOrBlank()) return

        lastClickedAd.value = item
        // Opens a 10-second override window that applyPlayState receives below. For example,
        // nowMs() = 1_000_000 gives 1_010_000.
        forcePlayOverrideUntilMs.value = nowMs() + 10_000L

        // Linear search for the first playlist entry whose mediaId is the ad id as text. Rebuilt
        // lists set mediaId from ad.id.toString(), so ad 42 matches "42".
        val existingIndex = (0 until player.mediaItemCount)
            .firstOrNull {
                player.getMediaItemAt(it).mediaId == item.id.toString()
            }

        if (existingIndex != null) {
            val currentVideoId = player.currentMediaItem?.mediaId?.toIntOrNull()
            // Counters are flushed here only when the clicked ad is the one already playing,
            // because the seek below restarts it from zero.
            if (currentVideoId != null && currentVideoId == item.id) {
                Log.e("VIDEO_CLICK_PLAY","same video -> flush before restart")
                addElapsedNowIfRunning(wasRunningWatch, runStartMs, accumulatedWatchMs)
                flushWatchNow(viewModel, lastMediaId, wasRunningWatch, runStartMs, accumulatedWatchMs, latestIsRunning,"click_same_video", true)
            }

            Log.e("VIDEO_CLICK_PLAY","seek existing index=$existingIndex")
            // Position 0 means a click always restarts the video from its beginning, even when it
            // is already mid-play.
            player.seekTo(existingIndex, 0L)
            player.playWhenReady = true
            player.play()
            applyPlayState(lifecycle = lifecycle, isRunning = isRunning, player = player, bgPlayer = bgPlayer, forcePlayOverrideUntilMs = forcePlayOverrideUntilMs, bgEnabled = bgEnabled)
            return
        }

        // If buildPlayableList leaves the clicked ad out, it is put first, so startIndex always
        // finds it. coerceAtLeast only guards the -1 case.
        val list = buildPlayableList(videoAds, cooldownUntil, item.id).toMutableList()
        if (list.none { it.id == item.id }) list.add(0, item)
        val startIndex = list.indexOfFirst { it.id == item.id }.coerceAtLeast(0)

        Log.e("VIDEO_CLICK_PLAY","rebuild+start startIndex=$startIndex listSize=${list.size}")
        // The flush must run before the counters are reset below, or the time watched on the
        // outgoing item would be lost.
        addElapsedNowIfRunning(wasRunningWatch, runStartMs, accumulatedWatchMs)
        flushWatchNow(viewModel, lastMediaId, wasRunningWatch, runStartMs, accumulatedWatchMs, latestIsRunning,"click_force_rebuild", true)

        lastMediaId.value = null
        accumulatedWatchMs.value = 0L
        wasRunningWatch.value = false
        runStartMs.value = 0L

        val mediaItems = list.map { ad ->
            MediaItem.Builder()
                .setUri(bestUri(context, ad))
                .setMediaId(ad.id.toString())
                .build()
        }

        // Replaces the whole playlist and starts at the clicked ad at 0 ms. prepare is needed
        // before the player can load it.
        player.setMediaItems(mediaItems, startIndex, 0L)
        player.prepare()
        player.playWhenReady = true
        player.play()
        applyPlayState(lifecycle = lifecycle, isRunning = isRunning, player = player, bgPlayer = bgPlayer, forcePlayOverrideUntilMs = forcePlayOverrideUntilMs, bgEnabled = bgEnabled)

        // The background player gets the same items and seeks to the main player's position. Any
        // exception turns the background off through disableBg and does not reach the flow.
        if (bgEnabled.value) {
            runCatching {
                bgPlayer.setMediaItems(mediaItems, startIndex, 0L)
                bgPlayer.prepare()
                bgPlayer.seekTo(player.currentPosition)
            }.onFailure { e ->
                Log.e("VIDEO_BG_SET_LIST_FAIL", "msg=${e.message}", e)
                disableBg(bgEnabled, bgTv, bgPlayer, "set_list_failed")
            }
        }

        // Written last, after playback has started. The token is a timestamp, so a second click on
        // the same ad still stores a new value.
        forcePlayId.value = item.id
        forcePlayToken.value = nowMs()
    }
}
