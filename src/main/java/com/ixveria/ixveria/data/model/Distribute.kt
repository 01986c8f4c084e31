/*
 * Maps one tablet's slot share from JSON; both fields stay null when absent.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class Distribute(
    @SerializedName("TabletId") var TabletId: Int? = null,
    @SerializedName("AssignedSlots") var AssignedSlots: Int? = null
)
