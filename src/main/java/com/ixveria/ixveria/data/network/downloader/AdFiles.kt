/*
 * Builds per-ad file paths in app-private storage under the videos, images and qrs folders, and
 * picks an image extension from a URL. Each path lookup first calls ensureDirs, so callers need no
 * setup step.
 */
package com.ixveria.ixveria.data.network.downloader

import android.content.Context
import java.io.File
import java.util.Locale

object AdFiles {
    /**
     * Folders that already exist are left as they are, so calling this on every lookup is
     * harmless.
     */
    fun ensureDirs(context: Context) {
        File(context.filesDir, "videos").mkdirs()
        File(context.filesDir, "images").mkdirs()
        File(context.filesDir, "qrs").mkdirs()
    }

    fun videoFile(context: Context, adId: Int): File {
        ensureDirs(context)
        return File(File(context.filesDir, "videos"), "ad_$adId.mp4")
    }

    fun imageFile(context: Context, adId: Int, ext: String): File {
        ensureDirs(context)
        return File(File(context.filesDir, "images"), "ad_$adId.$ext")
    }

    fun qrFile(context: Context, adId: Int, ext: String): File {
        ensureDirs(context)
        return File(File(context.filesDir, "qrs"), "ad_$adId.$ext")
    }

    fun guessExt(url: String?): String {
        if (url == null) return "jpg"
        val clean = url.substringBefore("?").lowercase(Locale.ROOT)
        return when {
            clean.endsWith(".png") -> "png"
            clean.endsWith(".webp") -> "webp"
            clean.endsWith(".jpeg") -> "jpeg"
            clean.endsWith(".jpg") -> "jpg"
            else -> "jpg"
        }
    }
}
