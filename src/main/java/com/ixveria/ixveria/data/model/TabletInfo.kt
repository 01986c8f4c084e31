/*
 * Tablet record mapped by Gson from JSON keys; each property is nullable with a null default, so a
 * missing key simply leaves it null.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class TabletInfo(
    @SerializedName("TabletId")
    val tabletId: Int? = null,

    @SerializedName("TabletModel")
    val tabletModel: String? = null,

    @SerializedName("TabletType")
    val tabletType: String? = null,

    @SerializedName("LastSeen")
    val lastSeen: String? = null,

    @SerializedName("Active")
    val active: Boolean? = null,
)
