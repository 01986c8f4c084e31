/*
 * Limits how many blocks run at once to maxConcurrent; finally returns each permit even if the
 * block throws.
 */
package com.ixveria.ixveria.data.network.downloader

import kotlinx.coroutines.sync.Semaphore

class DownloadLimiter(maxConcurrent: Int) {
    private val sem = Semaphore(maxConcurrent)

    suspend fun <T> run(block: suspend () -> T): T {
        sem.acquire()
        try { return block() } finally { sem.release() }
    }
}
