package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Unregisters the observer from the owner's lifecycle when the effect is disposed.
class ObserveLifecycleDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal on dispose stops the owner calling this observer after the effect ends.
        owner.lifecycle.removeObserver(observer)
    }
}
