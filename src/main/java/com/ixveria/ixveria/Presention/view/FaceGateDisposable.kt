package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ixveria.ixveria.Presention.viewModel.FaceViewModel
import kotlinx.coroutines.Job

// Stops the ads gate monitor and cancels any pending exit job.
class FaceGateDisposable(
    private val faceViewModel: FaceViewModel,
    private val exitJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        faceViewModel.stopAdsGateMonitor()
        exitJob.value?.cancel()
        // Nulling the reference shows later code that no exit job is pending.
        exitJob.value = null
    }
}
