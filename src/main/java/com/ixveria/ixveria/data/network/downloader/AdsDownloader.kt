/*
 * Streams a URL's response body into a file on the IO dispatcher, and skips the request when a
 * non-empty file is already there. Bytes go to a sibling ".tmp" file, which is renamed onto the
 * target only after the whole body has been copied. The optional onChunk callback sees progress as
 * it happens.
 */
package com.ixveria.ixveria.data.network.downloader

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AdsDownloader(
    val okHttp: OkHttpClient
) {
    /**
     * Downloads url to outFile if not already existing.
     * Returns downloaded bytes (0 if already existed).
     */
    suspend fun download(url: String, outFile: File, onChunk: ((Long) -> Unit)? = null): Long =
        withContext(Dispatchers.IO) {
            // A zero-length target counts as missing and is downloaded again.
            if (outFile.exists() && outFile.length() > 0L) return@withContext 0L

            outFile.parentFile?.mkdirs()

            // write to a temp file first, then move it into place
            val tmp = File(outFile.absolutePath + ".tmp")
            // Clears any temp file left by an earlier interrupted attempt.
            if (tmp.exists()) tmp.delete()

            val request = Request.Builder().url(url).build()
            var total = 0L

            okHttp.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} - $url")
                val body = resp.body ?: throw IOException("Empty body - $url")
                body.byteStream().use { input ->
                    tmp.outputStream().use { output ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buf)
                            if (read == -1) break
                            output.write(buf, 0, read)
                            total += read
                            // Reports each chunk's size, not the running total. For example, reads
                            // of 8192 and then 100 bytes report 8192, then 100.
                            onChunk?.invoke(read.toLong())
                        }
                        output.flush()
                    }
                }
            }

            // replace the target with the temp file
            if (outFile.exists()) outFile.delete()
            // renameTo returns false instead of throwing, so a failure here becomes an IOException
            // and the .tmp file stays on disk.
            if (!tmp.renameTo(outFile)) throw IOException("Failed renaming temp file for $url")

            total
        }
}
