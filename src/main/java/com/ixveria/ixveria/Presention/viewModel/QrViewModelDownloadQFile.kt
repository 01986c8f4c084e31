/*
 * Downloads url into file with the downloader and publishes the running byte total after each
 * chunk.
 */
package com.ixveria.ixveria.Presention.viewModel

import java.io.File
import java.util.concurrent.atomic.AtomicLong

internal suspend fun QrViewModel.downloadQFile(
    url: String,
    file: File,
    bytesCounter: AtomicLong
): Long {
    return downloader.download(
        url,
        file,
        { chunk ->
            val total = bytesCounter.addAndGet(chunk)
            _downloadedBytes.value = total
        }
    )
}
