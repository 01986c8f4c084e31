/*
 * Fetches ads and the per-tablet slot distribution concurrently, then, only if both succeed,
 * reports the valid-ad count, sets the quota map for myId and the UI state, and precaches the
 * valid ads' assets.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun AdsViewModel.loadAdsAndSlots(
    scope: CoroutineScope,
    myId: Int,
    lat: Double,
    lon: Double
) {
    // Both requests are started before either is awaited, so they overlap.
    val adsDef = scope.async { repository.getAds(lat, lon) }
    val slotDef = scope.async { repository.slotPerTablet() }

    val adsResp = try {
        adsDef.await()
    } catch (e: Exception) {
        Log.e("ADS", "getAds failed", e)
        null
    }

    val slots = try {
        slotDef.await()
    } catch (e: Exception) {
        Log.e("ADS", "slots failed", e)
        null
    }

    // Either failure returns early without touching the quota map or UI state, so their previous
    // values stay.
    if (adsResp == null || slots == null) {
        onAdsLoadingFailed("partial failure")
        return
    }

    // 1) ads (و فیلتر)
    val valid = adsResp.ads.filter { it.isValidAdvertise }
    onAdsLoadingSuccess(valid.size)

    // 2) quota map
    _quotaByAdId.value = buildQuotaMap(slots.distribution, myId)

    // 3) UI state
    _uiState.value = if (valid.isEmpty()) AdsUiState.Empty else AdsUiState.Success(valid)

    // 4) precache
    precacheAdsAssets(valid)
}
