/*
 * Wraps an ad-list flow so that collectors receive each list regrouped into three columns.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupedAdsFlow(
    private val source: Flow<List<AdItem>>
) : Flow<List<List<AdItem>>> {

    override suspend fun collect(collector: FlowCollector<List<List<AdItem>>>) {
        // Each collect call collects source again through a fresh GroupedAdsCollector.
        source.collect(GroupedAdsCollector(collector))
    }
}
