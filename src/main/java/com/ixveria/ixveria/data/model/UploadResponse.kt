package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Response from api/faces/oodi_pix_2026_73_upload
 */
data class UploadResponse(
    @SerializedName("ok")
    val ok: Boolean,

    @SerializedName("userID")
    val userID: Int,

    @SerializedName("username")
    val username: String,

    @SerializedName("frontpath")
    val frontpath: String,

    @SerializedName("rightpath")
    val rightpath: String,

    @SerializedName("leftpath")
    val leftpath: String,

    @SerializedName("licensepath")
    val licensepath: String
)
