/*
 * Wraps a version lookup result; data may be null, so check it before use.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class LatestVersionResponse(
    @SerializedName("Success") val success: Boolean,
    @SerializedName("Message") val message: String,
    @SerializedName("Data") val data: LatestVersionData? = null
)
