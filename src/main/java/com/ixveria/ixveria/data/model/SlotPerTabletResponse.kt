/*
 * Carries the slot-per-tablet reply: online tablets, distribution entries, optional metas and an
 * optional errors map.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
data class SlotPerTabletResponse(
    @SerializedName("onlineTablets")
    var onlineTablets: ArrayList<OnlineTablets> = arrayListOf(),
    @SerializedName("distribution")
    var distribution: ArrayList<Distribution> = arrayListOf(),
    @SerializedName("metas")
    var metas: MetasSlotPerTablet? = null,
    @SerializedName("errors")
    var errors: Map<String, Any>? = null
)
