/*
 * Writes every bandwidth sample from a media3 BandwidthMeter to the log, with the bitrate estimate
 * in kbps, the bytes moved and the sample time.
 */
package com.ixveria.ixveria.Presention.view

import androidx.annotation.OptIn
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.BandwidthMeter

@OptIn(UnstableApi::class)
class BandwidthLogListener : BandwidthMeter.EventListener {
    override fun onBandwidthSample(
        elapsedMs: Int,
        bytesTransferred: Long,
        bitrateEstimate: Long
    ) {
        // Integer division truncates, so an estimate of 1999 bits per second prints as 1 kbps.
        Log.e(
            "VIDEO_BANDWIDTH",
            "estimate=${bitrateEstimate / 1000} kbps bytes=$bytesTransferred elapsedMs=$elapsedMs"
        )
    }
}
