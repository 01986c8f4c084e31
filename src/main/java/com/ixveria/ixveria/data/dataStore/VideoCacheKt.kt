/*
 * Builds a Media3 DataSource.Factory that reads through the shared VideoCache and fetches misses
 * over HTTP, following redirects between http and https.
 */
@file:JvmName("VideoCacheKt")

package com.ixveria.ixveria.data.dataStore

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource

fun buildCachedDataSourceFactory(context: Context): DataSource.Factory {
    val httpFactory = DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(15000)
        .setAllowCrossProtocolRedirects(true)

    // FLAG_IGNORE_CACHE_ON_ERROR: after a cache error, later reads bypass the cache and go
    // straight to HTTP.
    return CacheDataSource.Factory()
        .setCache(VideoCache.getCache(context))
        .setUpstreamDataSourceFactory(httpFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}
