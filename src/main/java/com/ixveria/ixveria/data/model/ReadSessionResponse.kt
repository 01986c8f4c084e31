/*
 * Maps a read-session JSON reply via Gson, binding each field to the exact key named in its
 * SerializedName annotation.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * countLarge and countSmall hold untyped elements, so callers must cast each entry.
 */
data class ReadSessionResponse(
    @SerializedName("model") val model: Int,
    @SerializedName(value = "CountLarge") val countLarge: List<Any> = emptyList(),
    @SerializedName(value = "CountSmall") val countSmall: List<Any> = emptyList(),
    @SerializedName("metas") val metas: MetasReadSession,
    @SerializedName("errors") val errors: Map<String, Any> = emptyMap()
)
