/*
 * Wraps an ad-list flow so that collectors receive only photo ads, filtered on each emission.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhotoAdsFlow(
    private val source: Flow<List<AdItem>>
) : Flow<List<AdItem>> {

    override suspend fun collect(collector: FlowCollector<List<AdItem>>) {
        source.collect(PhotoAdsCollector(collector))
    }
}
