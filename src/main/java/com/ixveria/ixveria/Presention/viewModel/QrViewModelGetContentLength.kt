package com.ixveria.ixveria.Presention.viewModel

import okhttp3.OkHttpClient
import okhttp3.Request

// Asks for the size with a HEAD request; any failure yields 0.
internal suspend fun fetchContentLength(
    url: String,
    okHttp: OkHttpClient
): Long {
    return try {
        val headReq = Request.Builder()
            .url(url)
            .head()
            .build()
        okHttp.newCall(headReq).execute().use { resp ->
            if (!resp.isSuccessful) return 0L
            // A missing or non-numeric header also gives 0, so 0 cannot tell an empty resource
            // from an unknown size.
            resp.header("Content-Length")?.toLongOrNull() ?: 0L
        }
    } catch (e: Exception) {
        0L
    }
}
