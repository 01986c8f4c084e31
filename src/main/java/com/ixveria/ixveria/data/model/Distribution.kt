/*
 * Maps one advertiser's slot totals from JSON, nesting one Distribute entry per tablet.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Distribute starts as an empty list rather than null when built in code.
 */
data class Distribution(
    @SerializedName("AdvId") var AdvId: Int? = null,
    @SerializedName("AdvName") var AdvName: String? = null,
    @SerializedName("TotalRemainingSlots") var TotalRemainingSlots: Int? = null,
    @SerializedName("Distribute") var Distribute: ArrayList<Distribute> = arrayListOf()
)
