/*
 * Maps a close-user reply from JSON, keeping the model and both count lists as untyped elements.
 */
package com.ixveria.ixveria.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every list holds Any, so callers must cast each item themselves.
 */
data class CloseUserResponse(
    @SerializedName("model") val model: List<Any>,
    @SerializedName("CountLarge") val countLarge: List<Any>,
    @SerializedName("CountSmall") val countSmall: List<Any>,
    @SerializedName("metas") val metas: MetasClose,
    @SerializedName("errors") val errors: Map<String, Any>
)
