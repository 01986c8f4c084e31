package com.ixveria.ixveria.Presention.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Maps the settled pager page onto the banner list index.
internal class BannerSettledCollector(
    private val size: Int,
    private val settledIndex: MutableState<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // size must be non-zero; pages wrap, so page 7 with size 3 gives 1.
        settledIndex.value = value % size
    }
}
