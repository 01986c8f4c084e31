/*
 * Pairs a publisher's numeric id and email with a close code's numeric id and its text, read from
 * JSON.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class ModelClose(
    @SerializedName("PublisherId") val publisherId: Int,
    @SerializedName("PublisherEmail") val publisherEmail: String,
    @SerializedName("CloseCodeId") val closeCodeId: Int,
    @SerializedName("CloseCodeText") val closeCodeText: String
)
