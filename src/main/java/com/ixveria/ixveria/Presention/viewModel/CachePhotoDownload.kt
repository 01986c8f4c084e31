/*
 * Downloads the photo URL into the given file through the view model's downloader, returning its
 * Long result.
 */
package com.ixveria.ixveria.Presention.viewModel

import java.io.File

internal class CachePhotoDownload(
    private val model: AdsViewModel,
    private val photoUrl: String,
    private val pFile: File
) {
    suspend operator fun invoke(): Long {
        return model.downloader.download(photoUrl, pFile)
    }
}
