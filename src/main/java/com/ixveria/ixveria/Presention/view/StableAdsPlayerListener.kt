/*
 * Drives the main ad video player by keeping per-ad watch-time state across plays and pauses,
 * reporting starts, errors and watch sessions to AdsViewModel, and moving past items that fail or
 * buffer too long after giving them a cooldown. All of its ids, timestamps and totals live in
 * Compose state objects passed in, so the composable that builds it and this listener share the
 * same values. onIsPlayingChanged opens and closes timing runs. Errors, buffer timeouts and item
 * transitions call addElapsedNowIfRunning and then flushWatchNow before the current item changes.
 * The background player is synced to the main player only after a first frame renders.
 */
package com.ixveria.ixveria.Presention.view

import android.annotation.SuppressLint
import android.view.TextureView
import androidx.annotation.OptIn
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import com.ixveria.ixveria.Presention.viewModel.AdsViewModel

/**
 * lifecycle and isRunning are values fixed when the listener is built and are only passed on to
 * applyPlayState, while latestIsRunning is a State that is read fresh at each callback.
 */
@SuppressLint("SuspiciousIndentation")
@OptIn(UnstableApi::class)
class StableAdsPlayerListener(
    private val player: ExoPlayer,
    private val bgVisible: MutableState<Boolean>,
    private val bgEnabled: MutableState<Boolean>,
    private val bgPlayer: ExoPlayer,
    private val bgTv: MutableState<TextureView?>,
    private val bufferTimeoutMs: Long,
    private val viewModel: AdsViewModel,
    private val onPlay: (Int?) -> Unit,
    private val bufferingStartMs: MutableState<Long?>,
    private val latestIsRunning : State<Boolean>,
    private val wasRunningWatch : MutableState<Boolean>,
    private val runStartMs : MutableState<Long>,
    private val accumulatedWatchMs : MutableState<Long>,
    private val lastMediaId : MutableState<Int?>,
    private val cooldownUntil : MutableState<Map<Int, Long>>,
    private val lifecycle : Lifecycle.Event,
    private val isRunning : Boolean,
    private val forcePlayOverrideUntilMs: MutableState<Long>,
): Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        val currentItem = player.currentMediaItem
        // A missing item or a non-numeric mediaId gives null, which skips reporting and cooldown
        // but still moves playback on.
        val adIdNow: Int? = currentItem?.mediaId?.toIntOrNull()

        Log.e("VIDEO_PLAYER_ERROR", "${error.errorCodeName}: ${error.message}", error)
        logBuffer(player, "player_error")
        // ---- دسته‌بندی خطا ----
        // 1) رمزگشا/کدک رد شده
        val isDecoderProblem =
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    error.cause is MediaCodecRenderer.DecoderInitializationException ||
                    (error.message?.contains("EXCEEDS_CAPABILITIES", ignoreCase = true) == true)

        // 2) خطاهای شبکه/سرور
        val isNetworkOrServer = when (error.errorCode) {
            // Only these IO codes count as network or server trouble; any other code falls through
            // to the local-file test.
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> true
            else -> false
        }

        // 3) مشکل فایل محلی (مثلاً FileDataSource)
        val isLocalFileProblem =
            (error.cause is FileDataSource.FileDataSourceException) ||
                    (error.message?.contains("FileDataSource", ignoreCase = true) == true)

        // ---- رفتار و نگاشت کوخ بر اساس نوع خطا ----
        if (adIdNow != null) {
            // سشن فعلی را قطع و شمارش زمان را ببند
            addElapsedNowIfRunning(wasRunningWatch, runStartMs, accumulatedWatchMs)
            // The flush runs here, before the seek below, which starts a media item transition
            // that flushes again with the reason media_transition.
            flushWatchNow(viewModel, lastMediaId, wasRunningWatch, runStartMs, accumulatedWatchMs, latestIsRunning, "player_error")

            // اکشن‌ها + کولداون
            when {
                // The when picks the first matching class, so the order sets priority: a decoder
                // failure whose message also mentions FileDataSource gets the decoder cooldown of
                // 24 hours, not the 20 seconds for a local file. Network or server errors get 60
                // seconds and all others 30 seconds.
                isDecoderProblem -> {
                    viewModel.onVideoAdError(adIdNow, "decoder_problem")
                    markCooldown(cooldownUntil, adIdNow, 24 * 60 * 60 * 1000L, "decoder")
                }
                isNetworkOrServer -> {
                    viewModel.onVideoAdError(adIdNow, "temp_network_or_server")
                    markCooldown(cooldownUntil, adIdNow, 60_000L, "network/server")
                }
                isLocalFileProblem -> {
                    viewModel.onVideoAdError(adIdNow, "local_file_problem")
                    markCooldown(cooldownUntil, adIdNow, 20_000L, "local_file")
                }
                else -> {
                    viewModel.onVideoAdError(adIdNow, "other_error_${error.errorCode}")
                    markCooldown(cooldownUntil, adIdNow, 30_000L, "other")
                }
            }

            // Skip قطعی + نگه‌داشتن حداقل یک آیتم در صف
            if (player.hasNextMediaItem()) {
                // A next item is taken if there is one. Otherwise any non-empty playlist restarts
                // at index 0, position 0, so a single failing item replays from the start, and an
                // empty playlist is left alone.
                player.seekToNextMediaItem()
            } else if (player.mediaItemCount > 0) {
                // اگر فقط یک آیتم داری، یک بار از اول پخش کن (کولداون جلوی تکرار سریع رو می‌گیره)
                player.seekTo(0, 0)
            }
            // After an error the player sits idle, so prepare is needed for the new position to
            // load and play.
            player.prepare()
            applyPlayState(lifecycle, isRunning, player, bgPlayer, forcePlayOverrideUntilMs, bgEnabled)
        } else {
            // آیتمی در دسترس نیست؛ حداقل مسیر پخش را یک‌جا نگه دار
            if (player.hasNextMediaItem()) player.seekToNextMediaItem()
            else if (player.mediaItemCount > 0) player.seekTo(0, 0)
            player.prepare()
            applyPlayState(lifecycle, isRunning, player,bgPlayer,forcePlayOverrideUntilMs, bgEnabled)
        }
    }

    /**
     * The background view is shown only after the main player renders a frame, and
     * onMediaItemTransition hides it again for each new item. When the background is enabled, the
     * background player is moved to the same item index and position and given the same
     * playWhenReady. Any exception during that sync turns the background off with the reason
     * bg_sync_failed.
     */
    override fun onRenderedFirstFrame() {
        Log.e("VIDEO_BG_SYNC", "first frame rendered")
        bgVisible.value = true
        if (bgEnabled.value) {
            val idx = player.currentMediaItemIndex
            val pos = player.currentPosition
            runCatching {
                bgPlayer.seekTo(idx, pos)
                bgPlayer.playWhenReady = player.playWhenReady
                if (player.playWhenReady) bgPlayer.play() else bgPlayer.pause()
            }.onFailure {
                disableBg(bgEnabled, bgTv, bgPlayer, "bg_sync_failed")
            }
        }
    }


    override fun onPlaybackStateChanged(playbackState: Int) {
        val now = nowMs()
        val label = when (playbackState) {
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            Player.STATE_IDLE -> "IDLE"
            else -> "$playbackState"
        }
        logBuffer(player, "state_changed_$label")

        // The start stamp is set only on the first BUFFERING and cleared on any other state, so a
        // repeated BUFFERING report keeps the original start time.
        if ( playbackState != Player.STATE_BUFFERING) {
            bufferingStartMs.value = null
        }else if (bufferingStartMs.value == null ) {
            bufferingStartMs.value = now
        }

        // The timeout is checked only while latestIsRunning is true; with bufferTimeoutMs at 10000
        // and a start 12000 ms earlier, elapsed is 12000 and the item is skipped.
        if (playbackState == Player.STATE_BUFFERING && latestIsRunning.value ) {
            val start  = bufferingStartMs.value ?: now
            val elapsed = now - start
            if (elapsed >= bufferTimeoutMs) {
                val adIdNow = player.currentMediaItem?.mediaId?.toIntOrNull()
                Log.e("VIDEO_BUF_TIMEOUT", "elapsed=${elapsed}ms adId=$adIdNow -> cooldown+skip")
                // The flush and the 60-second cooldown need a numeric id; the skip and prepare
                // below happen either way.
                if (adIdNow != null) {
                    // یک‌بار اعمال کولداون (روی همین adId)
                    addElapsedNowIfRunning(wasRunningWatch, runStartMs, accumulatedWatchMs)
                    flushWatchNow(viewModel, lastMediaId, wasRunningWatch, runStartMs, accumulatedWatchMs, latestIsRunning, "buffer_timeout")
                    markCooldown(cooldownUntil, adIdNow, 60_000L, "buffer_timeout")
                }
                // ریست state و اسکیپ طبق قاعده‌ی «حداقل یک آیتم»
                bufferingStartMs.value = null
                if (player.hasNextMediaItem()) player.seekToNextMediaItem()
                else if (player.mediaItemCount > 0) player.seekTo(0, 0)
                player.prepare()
                applyPlayState(lifecycle, isRunning, player, bgPlayer,forcePlayOverrideUntilMs, bgEnabled)
                return
            }
        }

        // The first READY with no recorded id adopts the current item: it stores the id, tells the
        // view model and onPlay, and reports a start only while running. A null id leaves
        // lastMediaId null, so this repeats on the next READY.
        if (playbackState == Player.STATE_READY && lastMediaId.value == null) {
            val id = player.currentMediaItem?.mediaId?.toIntOrNull()
            lastMediaId.value = id
            viewModel.onNowPlayingVideoIdChanged(id)
            onPlay(id)
            if (id != null && latestIsRunning.value ) viewModel.onVideoAdStarted(id)
        }
    }

    /**
     * A run opens only when the player is actually playing and latestIsRunning is true. Any other
     * change adds now minus runStartMs to the total and resets the run: a run started at 5000 and
     * stopped at 8200 adds 3200 ms. A runStartMs of 0 means no open run, so nothing is added.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val now = nowMs()
        if (isPlaying && latestIsRunning.value ) {
            if (!wasRunningWatch.value) wasRunningWatch.value = true
            runStartMs.value = now
        } else {
            if (wasRunningWatch.value && runStartMs.value > 0L) {
                // coerceAtLeast(0) keeps a clock that steps backwards from subtracting time from
                // the total.
                val delta = (now - runStartMs.value).coerceAtLeast(0L)
                accumulatedWatchMs.value = accumulatedWatchMs.value + delta
            }
            wasRunningWatch.value  = false
            runStartMs.value = 0L
        }
    }

    /**
     * This closes the session of the outgoing item, then starts the next one, and hides the
     * background view until the new item's first frame renders.
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        bgVisible.value = false
        val newId = mediaItem?.mediaId?.toIntOrNull()
        val oldId = lastMediaId.value

        // 1) پایان سشن قبلی
        addElapsedNowIfRunning(wasRunningWatch, runStartMs, accumulatedWatchMs)
        lastMediaId.value = oldId
        // lastMediaId still holds the outgoing id when the state is handed to flushWatchNow.
        flushWatchNow(viewModel, lastMediaId, wasRunningWatch, runStartMs, accumulatedWatchMs, latestIsRunning, "media_transition")

        // 2) شروع سشن جدید
        lastMediaId.value = newId
        // A null newId is still passed to onPlay and the view model, but a start is reported only
        // for a real id while running.
        onPlay(newId)
        viewModel.onNowPlayingVideoIdChanged(newId)
        if (newId != null && latestIsRunning.value ) viewModel.onVideoAdStarted(newId)
        logBuffer(player, "media_transition_to_$newId")
    }

}
