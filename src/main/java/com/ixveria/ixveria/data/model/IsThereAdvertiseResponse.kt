/*
 * Maps an ad-availability reply from JSON; only hasAdvertises and message are declared
 * non-nullable.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * The count, location and reason are nullable, so callers must check each before use.
 */
data class IsThereAdvertiseResponse(
    @SerializedName("HasAdvertises") val hasAdvertises: Boolean,
    @SerializedName("TotalAdsInLocation") val totalAdsInLocation: Int? = null,
    @SerializedName("Location") val location: LocationDto? = null,
    @SerializedName("Reason") val reason: String? = null,
    @SerializedName("Message") val message: String
)
