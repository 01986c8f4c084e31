/*
 * Holds a result string and an online tablet count from JSON; each stays null when its key is
 * missing.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class MetasSlotPerTablet (

    @SerializedName("result"             ) var result             : String? = null,
    @SerializedName("totalOnlineTablets" ) var totalOnlineTablets : Int?    = null

)
