/*
 * Lazily builds one process-wide Media3 SimpleCache in the app cache directory, evicting
 * least-recently-used content once it passes the size cap.
 */
package com.ixveria.ixveria.data.dataStore

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object VideoCache {
    @Volatile private var simpleCache: SimpleCache? = null
    private const val CACHE_SIZE_BYTES = 200L * 1024 * 1024

    fun getCache(context: Context): SimpleCache {
        return simpleCache ?: synchronized(this) {
            // Rechecked under the lock so racing threads don't open two SimpleCache instances on
            // one folder, which Media3 rejects.
            simpleCache ?: SimpleCache(
                File(context.cacheDir, "video_cache"),
                LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES),
                StandaloneDatabaseProvider(context) // مطلوب في Media3
            ).also { simpleCache = it }
        }
    }
}
