/*
 * Token check result mapped by Gson, which can leave these non-null properties null when the JSON
 * omits a key.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class TokenValidationResponse(
    @SerializedName("isValid") val isValid: Boolean,
    @SerializedName("expiresAt") val expiresAt: String,
    @SerializedName("timeRemaining") val timeRemaining: String
)
