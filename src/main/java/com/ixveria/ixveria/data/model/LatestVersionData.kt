/*
 * Describes the newest app build read from JSON, keeping the upload date as an unparsed string and
 * the file size as a Long.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class LatestVersionData(
    @SerializedName("AppName")
    val appName: String,

    @SerializedName("Version")
    val version: String,

    @SerializedName("FileSize")
    val fileSize: Long,

    @SerializedName("UploadDate")
    val uploadDate: String,

    @SerializedName("OriginalFileName")
    val originalFileName: String,

    @SerializedName("FilePath")
    val filePath: String
)
