/*
 * Collects an Int flow into lastShownIndex as value % size, so 7 with size 5 stores 2; nothing is
 * stored when size is not positive.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class WheelImageBoxCollector(
    private val size: Int,
    private val lastShownIndex: MutableState<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (size > 0) lastShownIndex.value = value % size
    }
}
