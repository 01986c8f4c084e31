package com.ixveria.ixveria.Presention.viewModel

import com.ixveria.ixveria.data.local.entity.AdAssetsEntity
import com.ixveria.ixveria.data.model.AdItem
import com.ixveria.ixveria.data.network.downloader.AdFiles
import com.ixveria.ixveria.data.network.downloader.DownloadLimiter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

private suspend fun QrViewModel.downloadAd(
        ad: AdItem,
        limiter: DownloadLimiter,
        bytesCounter: AtomicLong
    ): Result<Unit> = try {
        val videoFile   = AdFiles.videoFile(appContext, ad.id)
        val photoFile   = AdFiles.imageFile(appContext, ad.id, AdFiles.guessExt(ad.photo))
        val qrFile      = AdFiles.qrFile(appContext, ad.id, AdFiles.guessExt(ad.qrImage))

        // Null or blank URLs are skipped. Downloads run one after another, each inside the
        // limiter; bytesCounter is shared, so chunks of 300 then 200 bytes publish 300, then 500.
        ad.video?.takeIf { it.isNotBlank() }?.let { url ->
            limiter.run { downloader.download(url, videoFile) { d -> _downloadedBytes.value = bytesCounter.addAndGet(d) } }
        }

        ad.photo?.takeIf { it.isNotBlank() }?.let { url ->
            limiter.run { downloader.download(url, photoFile) { d -> _downloadedBytes.value = bytesCounter.addAndGet(d) } }
        }

        ad.qrImage?.takeIf { it.isNotBlank() }?.let { url ->
            limiter.run { downloader.download(url, qrFile) { d -> _downloadedBytes.value = bytesCounter.addAndGet(d) } }
        }

        // A file counts only if it exists and is non-empty, so a skipped download leaves its path
        // null; a file left by an earlier run still counts.
        val videoPath   = videoFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath
        val photoPath   = photoFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath
        val qrPath      = qrFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath

        adAssetsRepository.upsert(
            AdAssetsEntity(
                adId = ad.id,
                forBigWindow = ad.forBigWindow,
                videoUrl = ad.video,
                videoPath = videoPath,
                photoUrl = ad.photo,
                photoPath = photoPath,
                qrImageUrl = ad.qrImage,
                qrImagePath = qrPath,
                updatedAt = System.currentTimeMillis()
            )
        )

        adVideoStateRepository.ensureStateFor(ad)
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as a failed ad
        throw e
    } catch (e: Exception) {
        // An error in any download, the upsert or the state step fails only this ad, tagged with
        // its id.
        Result.failure(Exception("adId=${ad.id} failed: ${e.message}", e))
    }
