/*
 * Sums the content lengths of all URLs by querying each one concurrently on the IO dispatcher with
 * the downloader's OkHttp client, then adding the results.
 */
package com.ixveria.ixveria.Presention.viewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class TotalLengthCoroutine(
    private val allUrls: List<String>,
    private val model: QrViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope): Long {
        return allUrls.map { url ->
            scope.async(Dispatchers.IO) { model.getContentLength(model.downloader.okHttp, url) }
        }.awaitAll().sum()
    }
}
