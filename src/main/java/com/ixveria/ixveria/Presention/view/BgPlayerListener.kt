/*
 * Watches the background player for errors and always turns the background video off by passing
 * the shared enabled flag, TextureView state and player to disableBg. Decoder rejections get the
 * fixed reason decoder_rejected, and every other error gets a reason built from its error code
 * name, so the two cases can be told apart.
 */
package com.ixveria.ixveria.Presention.view

import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer

class BgPlayerListener(
    private val bgEnabled: MutableState<Boolean>,
    private val bgTv: MutableState<TextureView?>,
    private val bgPlayer: ExoPlayer
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Log.e("VIDEO_BG_PLAYER_ERROR", "code=${error.errorCodeName} msg=${error.message}", error)

        // An error counts as a rejection if its code is decoder-init failure, its cause is a
        // DecoderInitializationException, or its message contains EXCEEDS_CAPABILITIES in any
        // case; a null message only fails that last test.
        val rejected =
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    error.cause is MediaCodecRenderer.DecoderInitializationException ||
                    (error.message?.contains("EXCEEDS_CAPABILITIES", ignoreCase = true) == true)

        if (rejected) {
            // شبکه یا مشکلات این‌ها نیست؛ دستگاه/چیپ رد کرده
            Log.e("VIDEO_BG_REJECTED", "DEVICE_CANNOT_RUN_BG_VIDEO (two decoders?)")
            disableBg(bgEnabled, bgTv, bgPlayer, "decoder_rejected")
        } else {
            disableBg(bgEnabled, bgTv, bgPlayer, "bg_error_${error.errorCodeName}")
        }
    }
}
