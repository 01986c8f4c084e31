/*
 * Sums the content lengths of all URLs, querying each at once on the IO dispatcher through the
 * downloader's OkHttp client.
 */
package com.ixveria.ixveria.Presention.viewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.totalContentLength(
    allUrls: List<String>,
    model: QrViewModel
): Long {
    return allUrls.map { url ->
        async(Dispatchers.IO) {
            model.getContentLength(model.downloader.okHttp, url)
        }
    }.awaitAll().sum()
}
