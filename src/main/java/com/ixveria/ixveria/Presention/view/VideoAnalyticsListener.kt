/*
 * Logs two media3 video analytics events: the number of dropped frames, and each change of the
 * video input format with its MIME type, size, frame rate, bitrate and codecs. Every line is
 * written at error level under its own tag, so both show up even in filtered logs.
 */
package com.ixveria.ixveria.Presention.view

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener

@OptIn(UnstableApi::class)
class VideoAnalyticsListener : AnalyticsListener {
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        // elapsedMs is the time span over which the droppedFrames count was gathered.
        Log.e("VIDEO_DROPPED_FRAMES", "dropped=$droppedFrames elapsedMs=$elapsedMs")
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Fields the format does not set are printed with their unset values, such as null or -1.
        Log.e(
            "VIDEO_FORMAT",
            "mime=${format.sampleMimeType} ${format.width}x${format.height} " +
                    "fps=${format.frameRate} bitrate=${format.bitrate} codec=${format.codecs}"
        )
    }
}
