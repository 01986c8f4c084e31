/*
 * Starts one download per ad in the given scope, all sharing one limiter and byte counter, waits
 * for all of them, then reports the first failed result as an error state and refreshes the
 * local-ads flag.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.model.AdItem
import com.ixveria.ixveria.data.network.downloader.DownloadLimiter
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class PrepareAdsDownloadCoroutine(
    private val ads: List<AdItem>,
    private val model: QrViewModel,
    private val limiter: DownloadLimiter,
    private val bytesCounter: AtomicLong
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // awaitAll keeps list order, so the earliest failing ad is reported.
        val results = ads
            .map { item -> scope.async { model.downloadAd(item, limiter, bytesCounter) } }
            .awaitAll()

        // Report the first failed download, if any
        val failure = results.firstOrNull { it.isFailure }?.exceptionOrNull()
        if (failure != null) {
            model._adsPrepState.value = AdsPrepState.Error(failure.message ?: "Download failed")
            model.refreshHasLocalAds()
        }
    }
}
