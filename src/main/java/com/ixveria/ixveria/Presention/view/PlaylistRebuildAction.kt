/*
 * Rebuilds the main player's playlist from videoAds, leaving out ads whose cooldownUntil time has
 * not yet passed. A pending forcePlayId set by a click is used up here: the clicked ad joins the
 * list if it is missing, becomes the start index, and the request is cleared. An empty list stops
 * the player. Otherwise the watch counters go to flushWatchNow with a reason tag and are then
 * zeroed. The new items are loaded into the player and copied to bgPlayer while bgEnabled is set.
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

class PlaylistRebuildAction(
    private val videoAds: List<AdItem>,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val cooldownUntil: MutableState<Map<Int, Long>>,
    private val forcePlayId: MutableState<Int?>,
    private val lastClickedAd: MutableState<AdItem?>,
    private val lifecycle: Lifecycle.Event,
    private val isRunning: Boolean,
    private val bgPlayer: ExoPlayer,
    private val forcePlayOverrideUntilMs: MutableState<Long>,
    private val bgEnabled: MutableState<Boolean>,
    private val wasRunningWatch: MutableState<Boolean>,
    private val runStartMs: MutableState<Long>,
    private val accumulatedWatchMs: MutableState<Long>,
    private val viewModel: AdsViewModel,
    private val lastMediaId: MutableState<Int?>,
    private val latestIsRunning: State<Boolean>,
    private val context: Context,
    private val bgTv: MutableState<TextureView?>
) {
    suspend operator fun invoke(reason: String) {
        val now = nowMs()
        // An ad with no cooldown entry counts as 0L and is always playable. With a cooldown of
        // 5_000, the ad is left out at now = 4_999 and included from 5_000.
        val playable = videoAds.filter { ad -> now >= (cooldownUntil.value[ad.id] ?: 0L) }.toMutableList()

        val forceId = forcePlayId.value
        val clicked = lastClickedAd.value
        var startIndex = 0

        // A pending forced play puts the clicked ad into the list and starts from it
        if (forceId != null && clicked != null && !clicked.video.isNullOrBlank()) {
            if (playable.none { it.id == forceId }) playable.add(0, clicked)
            startIndex = playable.indexOfFirst { it.id == forceId }.coerceAtLeast(0)
            Log.e("VIDEO_FORCE_PLAY", "forceId=$forceId startIndex=$startIndex listSize=${playable.size}")
            // Clearing the id uses up the request, so the next rebuild starts from index 0 again.
            forcePlayId.value = null
        }

        // A forced play always leaves at least the clicked ad in the list, so this branch only
        // runs when no force is pending.
        if (playable.isEmpty()) {
            Log.e("VIDEO_PLAYER", "No playable videos right now (cooldown active or empty list)")

            // The player stops here without the watch counters being flushed or reset.
            player.stop()
            applyPlayState(lifecycle = lifecycle, isRunning = isRunning, player = player, bgPlayer = bgPlayer, forcePlayOverrideUntilMs = forcePlayOverrideUntilMs, bgEnabled = bgEnabled)
            return
        }

        addElapsedNowIfRunning(wasRunningWatch, runStartMs, accumulatedWatchMs)
        // The reason is folded into the tag, so reason "timer" gives "playlist_rebuild_timer".
        // Unlike the click path, no final true argument is passed.
        flushWatchNow(viewModel, lastMediaId, wasRunningWatch, runStartMs, accumulatedWatchMs, latestIsRunning, "playlist_rebuild_$reason")

        // Reset only after the flush, so the first item of the new list starts counting from zero.
        lastMediaId.value = null
        accumulatedWatchMs.value = 0L
        wasRunningWatch.value = false
        runStartMs.value = 0L

        val mediaItems = playable.map { ad ->
            MediaItem.Builder()
                .setUri(bestUri(context, ad))
                .setMediaId(ad.id.toString())
                .build()
        }

        player.setMediaItems(mediaItems, startIndex, 0L)
        player.prepare()
        // Unlike the click path, there is no explicit playWhenReady or play call, so
        // applyPlayState alone decides whether playback starts.
        applyPlayState(lifecycle = lifecycle, isRunning = isRunning, player = player, bgPlayer = bgPlayer, forcePlayOverrideUntilMs = forcePlayOverrideUntilMs, bgEnabled = bgEnabled)

        if (bgEnabled.value) {
            // Mirrors the list on the background player at the main player's position. A failure
            // disables the background and does not abort the rebuild.
            runCatching {
                bgPlayer.setMediaItems(mediaItems, startIndex, 0L)
                bgPlayer.prepare()
                bgPlayer.seekTo(player.currentPosition)
            }.onFailure { e ->
                Log.e("VIDEO_BG_SET_LIST_FAIL", "msg=${e.message}", e)
                disableBg(bgEnabled, bgTv, bgPlayer, "set_list_failed")
            }
        }
    }
}
