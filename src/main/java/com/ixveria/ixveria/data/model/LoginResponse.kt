/*
 * Login reply envelope; every parameter has a default, so Kotlin emits a no-arg constructor and
 * Gson keeps those defaults for absent keys.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("model") val model: Model? = null,
    @SerializedName("CountLarge") val countLarge: List<Any> = emptyList(),
    @SerializedName("CountSmall") val countSmall: List<Any> = emptyList(),
    @SerializedName("metas") val metas: Metas? = null,
    @SerializedName("errors") val errors: Any? = null
)
