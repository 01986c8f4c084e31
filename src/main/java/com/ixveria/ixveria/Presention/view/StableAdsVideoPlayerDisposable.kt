/*
 * Ends one ad player's effect. dispose first passes the shared watch-time states to
 * addElapsedNowIfRunning and then to flushWatchNow, tagged with the trigger "dispose". It then
 * detaches the bandwidth, analytics and player listeners and releases the ExoPlayer. The states
 * are MutableState objects shared with whoever built this result, so their final values stay
 * visible to that code after disposal.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.ixveria.ixveria.Presention.viewModel.AdsViewModel

class StableAdsVideoPlayerDisposable(
    private val bandwidthMeter: DefaultBandwidthMeter,
    private val bwListener: BandwidthMeter.EventListener,
    private val player: ExoPlayer,
    private val analyticsListener: AnalyticsListener,
    private val listener: Player.Listener,
    private val wasRunningWatch: MutableState<Boolean>,
    private val runStartMs: MutableState<Long>,
    private val accumulatedWatchMs: MutableState<Long>,
    private val viewModel: AdsViewModel,
    private val lastMediaId: MutableState<Int?>,
    private val latestIsRunning: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Called before flushWatchNow so that whatever it adds to the shared states is already
        // there when the flush reads them.
        addElapsedNowIfRunning(wasRunningWatch, runStartMs, accumulatedWatchMs)
        flushWatchNow(
            viewModel = viewModel,
            lastMediaId = lastMediaId,
            wasRunningWatch = wasRunningWatch,
            runStartMs = runStartMs,
            accumulatedWatchMs = accumulatedWatchMs,
            latestIsRunning = latestIsRunning,
            trigger = "dispose"
        )
        // Listeners are removed while the player is still live; release comes last.
        bandwidthMeter.removeEventListener(bwListener)
        player.removeAnalyticsListener(analyticsListener)
        player.removeListener(listener)
        player.release()
    }
}
