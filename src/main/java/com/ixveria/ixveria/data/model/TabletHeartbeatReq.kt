/*
 * Carries the e-mail that identifies the tablet in a heartbeat request.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class TabletHeartbeatReq(
    @SerializedName("email") val email: String
)
