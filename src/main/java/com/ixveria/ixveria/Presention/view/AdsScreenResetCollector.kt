package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Bumps the reset key on every emission.
internal class AdsScreenResetCollector(
    private val resetKey: MutableState<Int>,
) : FlowCollector<Unit> {
    /**
     * Every emission yields a distinct key value, even though every emitted value is Unit.
     */
    override suspend fun emit(value: Unit) {
        resetKey.value = resetKey.value + 1
    }
}
