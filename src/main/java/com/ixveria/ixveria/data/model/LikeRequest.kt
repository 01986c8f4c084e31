/*
 * Request body whose only JSON key is AdvertiseId, null by default.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class LikeRequest(
    @SerializedName("AdvertiseId")
    var AdvertiseId: Int? = null
)
