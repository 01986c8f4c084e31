/*
 * Splits each emitted ad list into three columns and forwards them downstream.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem
import kotlinx.coroutines.flow.FlowCollector

class GroupedAdsCollector(
    private val downstream: FlowCollector<List<List<AdItem>>>
) : FlowCollector<List<AdItem>> {

    override suspend fun emit(value: List<AdItem>) {

        // Spread the ads round-robin over three columns
        val grouped = List(3) { col ->
            value.filterIndexed { index, _ ->
                index % 3 == col
            }
        }

        downstream.emit(grouped)
    }
}
