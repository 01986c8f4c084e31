/*
 * Fetches the video, photo and QR image of every ad at once, one async task per ad, while the
 * three files of a single ad are fetched one after another, each wrapped in its own limiter.run
 * call and all adding to the shared bytesCounter. Once an ad's downloads return, its URLs and
 * usable local paths are upserted into the asset repository and its video state is ensured. A
 * failing ad yields a failed Result instead of an exception. After every task finishes, the first
 * failure, if any, sets the preparation state to Error and refreshes the local-ads flag.
 */
package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.local.entity.AdAssetsEntity
import com.ixveria.ixveria.data.model.AdItem
import com.ixveria.ixveria.data.network.downloader.AdFiles
import com.ixveria.ixveria.data.network.downloader.DownloadLimiter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.downloadAllAds(
    ads: List<AdItem>,
    model: QrViewModel,
    limiter: DownloadLimiter,
    bytesCounter: AtomicLong
) {
    val results = ads.map { ad ->
        async {
            try {
                // Target files are resolved even when a URL is blank, because the upsert below
                // checks them on disk either way.
                val videoFile = AdFiles.videoFile(model.appContext, ad.id)
                val imageFile = AdFiles.imageFile(model.appContext, ad.id, AdFiles.guessExt(ad.photo))
                val qrFile = AdFiles.qrFile(model.appContext, ad.id, AdFiles.guessExt(ad.qrImage))

                // A null or blank URL skips that download and leaves the other two untouched.
                ad.video?.takeIf { it.isNotBlank() }?.let { url ->
                    limiter.run {
                        model.downloadVFile(
                            url,
                            videoFile,
                            bytesCounter
                        )
                    }
                }

                ad.photo?.takeIf { it.isNotBlank() }?.let { url ->
                    limiter.run {
                        model.downloadPFile(
                            url,
                            imageFile,
                            bytesCounter
                        )
                    }
                }

                ad.qrImage?.takeIf { it.isNotBlank() }?.let { url ->
                    limiter.run {
                        model.downloadQFile(
                            url,
                            qrFile,
                            bytesCounter
                        )
                    }
                }

                // Only reached when none of the downloads threw, so a failed ad writes no asset
                // row.
                model.adAssetsRepository.upsert(
                    AdAssetsEntity(
                        adId = ad.id,
                        forBigWindow = ad.forBigWindow,
                        videoUrl = ad.video,
                        videoLocalPath = videoFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath,
                        photoUrl = ad.photo,
                        photoLocalPath = imageFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath,
                        qrUrl = ad.qrImage,
                        qrLocalPath = qrFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath,
                        updatedAt = System.currentTimeMillis()
                    )
                )

                model.adVideoStateRepository.ensureStateFor(ad)
                Result.success(Unit)
            } catch (e: CancellationException) {
                // Rethrown so cancellation still stops the coroutine instead of becoming a failed
                // Result.
                throw e
            } catch (e: Exception) {
                // Failures are reported per ad instead of cancelling the sibling downloads
                Result.failure(Exception("adId=${ad.id} failed: ${e.message}", e))
            }
        }
    }.awaitAll()

    // Only the first failure in list order is reported; when every ad succeeds, nothing here runs.
    results.firstOrNull { it.isFailure }?.exceptionOrNull()?.let {  e ->
        model._adsPrepState.value =
            AdsPrepState.Error(e.message ?:
            "Download failed")
        model.refreshHasLocalAds()
    }
}
