/*
 * Logout reply envelope; since metas lacks a default there is no no-arg constructor, so Gson may
 * leave absent keys null despite declared defaults.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class LogoutResponse(
    @SerializedName("model") val model: List<Any> = emptyList(),
    @SerializedName("CountLarge") val countLarge: List<Any> = emptyList(),
    @SerializedName("CountSmall") val countSmall: List<Any> = emptyList(),
    @SerializedName("metas") val metas: MetasCloseUser,
    @SerializedName("errors") val errors: Map<String, Any> = emptyMap()
)
