/*
 * Forwards each ad list downstream, keeping only ads that have a non-blank photo and are not
 * marked forBigWindow.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem
import kotlinx.coroutines.flow.FlowCollector

class PhotoAdsCollector(
    private val downstream: FlowCollector<List<AdItem>>
) : FlowCollector<List<AdItem>> {

    override suspend fun emit(value: List<AdItem>) {
        downstream.emit(
            value.filter {
                // An empty result is still emitted, so downstream sees the list go empty.
                !it.photo.isNullOrBlank() && !it.forBigWindow
            }
        )
    }
}
