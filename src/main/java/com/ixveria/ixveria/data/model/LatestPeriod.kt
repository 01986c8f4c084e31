/*
 * Holds one timed period read from JSON: UTC start and end as raw strings, total seconds, and
 * whether it is closed.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class LatestPeriod(
    @SerializedName("Id") val id: Int,
    @SerializedName("PeriodStartUtc") val periodStartUtc: String,
    @SerializedName("PeriodEndUtc") val periodEndUtc: String,
    @SerializedName("TotalSeconds") val totalSeconds: Int,
    @SerializedName("IsClosed") val isClosed: Boolean
)
