/*
 * Pairs one lifecycle owner with one observer so that a Compose disposable effect can undo its
 * registration.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Unregisters the lifecycle observer when the effect is disposed.
class AdsLifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Only this observer is removed, so other observers on the same lifecycle keep getting
        // events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
