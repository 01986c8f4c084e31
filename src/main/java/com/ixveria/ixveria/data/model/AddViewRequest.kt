package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gövde: { "AdvertiseId", "Email", "Longitude", "Latitude", "WatchedSeconds", "IncreasePayment" }
 */
data class AddViewRequest(
    @SerializedName("AdvertiseId") val adId: Int,
    @SerializedName("Email") val email: String,
    @SerializedName("Longitude") val lng: Double,
    @SerializedName("Latitude") val lat: Double,
    @SerializedName("WatchedSeconds") val watchedSeconds: Int,
    @SerializedName("IncreasePayment") val increasePayment: Boolean
)
