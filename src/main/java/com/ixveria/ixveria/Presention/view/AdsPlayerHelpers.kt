/*
 * Shared helpers for the ads screen's main and background ExoPlayers and its watch-time
 * accounting, all working on Compose state holders the caller owns. applyPlayState sets both
 * players' playWhenReady from the lifecycle event, the gate and a click's override.
 * addElapsedNowIfRunning and flushWatchNow keep a segment start plus a millisecond total for the
 * last media id and report whole seconds to AdsViewModel. markCooldown and buildPlayableList share
 * a map from ad id to the wall-clock time its cooldown ends. Every timestamp comes from nowMs, so
 * all comparisons use one clock.
 */
package com.ixveria.ixveria.Presention.view

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import com.ixveria.ixveria.Presention.viewModel.AdsViewModel
import com.ixveria.ixveria.data.model.AdItem
import com.ixveria.ixveria.data.network.downloader.AdFiles

internal fun nowMs(): Long = System.currentTimeMillis()

// Plays while the screen is started and the gate runs, or while a click's forced play lasts.
internal fun applyPlayState(
    lifecycle: Lifecycle.Event,
    isRunning: Boolean,
    player: ExoPlayer,
    bgPlayer: ExoPlayer,
    forcePlayOverrideUntilMs: MutableState<Long>,
    bgEnabled: MutableState<Boolean>,
) {
    val visible = lifecycle == Lifecycle.Event.ON_RESUME || lifecycle == Lifecycle.Event.ON_START
    // Example: with ON_RESUME, a paused gate and an override ending 3 s from now, play is true;
    // with ON_PAUSE it is false whatever else holds.
    val play = visible && (isRunning || nowMs() < forcePlayOverrideUntilMs.value)
    player.playWhenReady = play
    // The mirror is only touched while enabled, and any exception it throws is dropped so the main
    // player's state is already set.
    if (bgEnabled.value) runCatching { bgPlayer.playWhenReady = play }
}

// Closes the running watch segment into accumulatedWatchMs; a running segment goes on from now.
internal fun addElapsedNowIfRunning(
    wasRunningWatch: MutableState<Boolean>,
    runStartMs: MutableState<Long>,
    accumulatedWatchMs: MutableState<Long>,
) {
    if (!wasRunningWatch.value || runStartMs.value <= 0L) return
    val now = nowMs()
    // Example: a start of 1 000 and a now of 4 500 add 3 500 ms; if the clock went backwards, zero
    // is added rather than a negative span.
    accumulatedWatchMs.value += (now - runStartMs.value).coerceAtLeast(0L)
    // Moving the start to now stops the next call from counting the same span twice.
    runStartMs.value = now
}

// Reports the watched seconds of lastMediaId and resets the count; under a second is reported only when forced.
internal fun flushWatchNow(
    viewModel: AdsViewModel,
    lastMediaId: MutableState<Int?>,
    wasRunningWatch: MutableState<Boolean>,
    runStartMs: MutableState<Long>,
    accumulatedWatchMs: MutableState<Long>,
    latestIsRunning: State<Boolean>,
    trigger: String,
    force: Boolean = false,
) {
    val adId = lastMediaId.value
    // Integer division drops the remainder: 2 999 ms reports 2 s, and the leftover 999 ms is lost
    // in the reset below.
    val seconds = (accumulatedWatchMs.value / 1000L).toInt()
    accumulatedWatchMs.value = 0L
    // While the gate still runs, the segment stays open, so counting goes on into the next media
    // item.
    if (!latestIsRunning.value) {
        wasRunningWatch.value = false
        runStartMs.value = 0L
    }
    Log.e("VIDEO_WATCH", "flush trigger=$trigger adId=$adId seconds=$seconds force=$force")
    if (adId == null || (seconds <= 0 && !force)) return
    // An ad no longer in validAds is still reported, with an empty name.
    val name = viewModel.validAds.value.firstOrNull { it.id == adId }?.name ?: ""
    viewModel.sendVideoViewNow(adId, seconds, name)
    viewModel.onVideoAdCompleted(adId, seconds)
}

internal fun markCooldown(cooldownUntil: MutableState<Map<Int, Long>>, adId: Int, durationMs: Long, reason: String) {
    // Adding the pair replaces any earlier end time for this ad, and the new map instance lets
    // observers of the state see the change.
    cooldownUntil.value = cooldownUntil.value + (adId to nowMs() + durationMs)
    Log.e("VIDEO_COOLDOWN", "adId=$adId for=${durationMs}ms reason=$reason")
}

// Turns the background mirror off for good and detaches its view.
internal fun disableBg(
    bgEnabled: MutableState<Boolean>,
    bgTv: MutableState<TextureView?>,
    bgPlayer: ExoPlayer,
    reason: String,
) {
    Log.e("VIDEO_BG_DISABLED", "reason=$reason")
    bgEnabled.value = false
    bgTv.value?.let { tv -> runCatching { bgPlayer.clearVideoTextureView(tv) } }
    bgTv.value = null
    runCatching { bgPlayer.stop(); bgPlayer.clearMediaItems() }
}

internal fun logBuffer(player: ExoPlayer, tag: String) {
    Log.e(
        "VIDEO_BUFFER",
        "$tag id=${player.currentMediaItem?.mediaId} state=${player.playbackState} pos=${player.currentPosition} " +
                "buffered=${player.bufferedPosition} ahead=${player.totalBufferedDuration}"
    )
}

// The video downloaded for the ad (where the ads download and AdsViewModel's cache put it), else its URL.
internal fun bestUri(context: Context, ad: AdItem): Uri {
    val file = AdFiles.videoFile(context, ad.id)
    // A file of length zero counts as not downloaded, so the ad's URL is used instead.
    return if (file.exists() && file.length() > 0L) Uri.fromFile(file) else Uri.parse(ad.video ?: "")
}

// videoAds less the ads on cooldown and less excludeId (the caller puts that one first).
internal fun buildPlayableList(
    videoAds: List<AdItem>,
    cooldownUntil: MutableState<Map<Int, Long>>,
    excludeId: Int?,
): List<AdItem> {
    val now = nowMs()
    // An ad with no cooldown entry counts as ending at 0 and is kept; one whose end equals now is
    // already playable.
    return videoAds.filter { it.id != excludeId && now >= (cooldownUntil.value[it.id] ?: 0L) }
}
