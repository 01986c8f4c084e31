/*
 * Downloads url into file with the downloader and publishes the running byte total after each
 * chunk.
 */
package com.ixveria.ixveria.Presention.viewModel

import java.io.File
import java.util.concurrent.atomic.AtomicLong

internal suspend fun QrViewModel.downloadVFile(
    url: String,
    file: File,
    bytesCounter: AtomicLong
): Long {
    return downloader.download(
        url,
        file,
        { chunk ->
            val total = bytesCounter.addAndGet(chunk)
            // This publishes the cumulative count from bytesCounter, not the chunk size, so
            // observers see overall progress.
            _downloadedBytes.value = total
        }
    )
}
