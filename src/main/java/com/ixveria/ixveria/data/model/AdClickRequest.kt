package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gövde: { "AdvertiseId", "Email", "Longitude", "Latitude" }
 */
data class AdClickRequest(
    @SerializedName("AdvertiseId")
    val advertiseId: Int,

    @SerializedName("Email")
    val email: String,

    @SerializedName("Longitude")
    val longitude: Double,

    @SerializedName("Latitude")
    val latitude: Double
)
