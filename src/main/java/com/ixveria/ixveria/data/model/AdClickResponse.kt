package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Yanıt: { "ok", "advertiseId", "adClicks", "clientName", "clientEmail" }
 */
data class AdClickResponse(
    @SerializedName("ok")
    val ok: Boolean,

    @SerializedName("advertiseId")
    val advertiseId: Int,

    @SerializedName("adClicks")
    val adClicks: Int,

    @SerializedName("clientName")
    val clientName: String,

    @SerializedName("clientEmail")
    val clientEmail: String
)
