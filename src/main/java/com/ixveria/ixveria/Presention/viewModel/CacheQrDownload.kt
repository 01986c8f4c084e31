/*
 * Downloads the QR image URL into the given file through the view model's downloader, returning
 * its Long result.
 */
package com.ixveria.ixveria.Presention.viewModel

import java.io.File

internal class CacheQrDownload(
    private val model: AdsViewModel,
    private val qrUrl: String,
    private val qFile: File
) {
    suspend operator fun invoke(): Long {
        return model.downloader.download(qrUrl, qFile)
    }
}
