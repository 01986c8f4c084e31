/*
 * Downloads the video URL into the temporary file through the view model's downloader, returning
 * its Long result.
 */
package com.ixveria.ixveria.Presention.viewModel

import java.io.File

internal class CacheVideoDownload(
    private val model: AdsViewModel,
    private val videoUrl: String,
    private val tmp: File
) {
    suspend operator fun invoke(): Long {
        return model.downloader.download(videoUrl, tmp)
    }
}
