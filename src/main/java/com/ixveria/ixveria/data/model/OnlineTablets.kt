/*
 * Holds one tablet entry parsed by Gson; every field is nullable and defaults to null.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class OnlineTablets(
    @SerializedName("TabletId")
    var TabletId: Int? = null,
    @SerializedName("ClientEmail")
    var ClientEmail: String? = null,
    @SerializedName("LastSeen")
    var LastSeen: String? = null
)
