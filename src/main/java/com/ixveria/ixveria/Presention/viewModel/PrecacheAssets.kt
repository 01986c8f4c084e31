/*
 * Caches each ad's assets in list order, then refreshes the assets map once.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem

suspend fun AdsViewModel.precacheAssets(ads:List<AdItem>) {
    ads.forEach { cacheIfNeeded(it) }

    refreshAssetsMap()
}
