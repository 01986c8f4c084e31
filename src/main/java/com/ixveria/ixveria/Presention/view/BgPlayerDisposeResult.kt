/*
 * Tears down the background player when the Compose DisposableEffect that owns it leaves
 * composition: it removes the listener, unbinds the stored TextureView and clears that state, then
 * releases the player.
 */
package com.ixveria.ixveria.Presention.view

import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class BgPlayerDisposeResult(
    private val bgPlayer: ExoPlayer,
    private val listener: BgPlayerListener,
    private val scope: DisposableEffectScope,
    private val bgTv: MutableState<TextureView?>
) : DisposableEffectResult{

    override fun dispose() {
        bgPlayer.removeListener(listener)
        // The view state is cleared only when a view was bound, and runCatching stops a failing
        // unbind or release from ending disposal early.
        bgTv.value?.let { tv -> runCatching { bgPlayer.clearVideoTextureView(tv) }
            bgTv.value = null }
        runCatching { bgPlayer.release() }
    }

}
