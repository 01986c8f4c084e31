/*
 * Maps a status reply holding server time and last-seen and last-counted timestamps, each read
 * from a _before key and an _after key.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay raw strings, and no field has a default, so every constructor argument is
 * required.
 */
data class StatusResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("email") val email: String,
    @SerializedName("serverUtc") val serverUtc: String,
    @SerializedName("lastSeenUtc_before") val lastSeenUtcBefore: String,
    @SerializedName("lastCountedUtc_before") val lastCountedUtcBefore: String,
    @SerializedName("lastSeenUtc_after") val lastSeenUtcAfter: String,
    @SerializedName("lastCountedUtc_after") val lastCountedUtcAfter: String,
    @SerializedName("latestPeriod") val latestPeriod: LatestPeriod
)
