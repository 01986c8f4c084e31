/*
 * Removes the QR screen's lifecycle observer from its owner when the DisposableEffect returning
 * this result leaves composition or restarts, so the observer stops getting lifecycle events.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class QrLifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
