/*
 * Simple reply holding a result string and a message.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class MetaResponse(
    @SerializedName("result") val result: String,
    @SerializedName("message") val message: String
)
