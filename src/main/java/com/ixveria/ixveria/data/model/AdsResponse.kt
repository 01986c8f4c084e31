package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

// ----------------------
// API response
// ----------------------
data class AdsResponse(
    @SerializedName("model") val ads: List<AdItem>,
    @SerializedName("CountLarge") val countLarge: String,
    @SerializedName("CountSmall") val countSmall: String,
    @SerializedName("metas") val metas: MetaResponse,
    @SerializedName("errors") val errors: Map<String, Any>?
) {
    // metas.result is the string "success" when the request's token was accepted.
    fun isValidToken(): Boolean = metas.result == "success"
}
