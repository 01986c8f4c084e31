/*
 * Selects ads that have a non-blank video and a positive entry in the given id map.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem

internal class VideoAdsFilter {
    operator fun invoke(
        list: List<AdItem>,
        map: Map<Int, Int>
    ): List<AdItem> =
        list
            .filter { !it.video.isNullOrBlank() }
            .filter { (map[it.id] ?: 0) > 0 }
}
